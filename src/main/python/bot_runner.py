# 内置机器人：BotHost（local/BotHost.kt）经 Chaquopy 调用的模块。
# 每个 bot 一条线程、一个 asyncio 事件循环，跑 botpy 的会话；回复走 OpenAI 兼容的聊天接口。
# 数据都在 files/localbot 下：llm.json、tasks.json、<appid>/persona.txt、phrases.json、
# greetings.json、memory.json（会话 key → 条目数组）、images/。撤销信息另存 memory_undo.json。
import asyncio
import base64
import collections
import hashlib
import importlib
import json
import os
import platform
import random
import re
import threading
import time
import urllib.error
import urllib.request

try:
    import botpy
except Exception as _e:  # 自检里报出来
    botpy = None

_lock = threading.RLock()
_mem_lock = threading.RLock()
_task_lock = threading.Lock()
_bots = {}
_log_lines = collections.deque(maxlen=2000)
_llm = {"key": "", "api": "", "model": "", "vision_model": "", "judge_model": "", "summary_model": "", "search_model": ""}
_judge = {"mode": "llm", "prob": 0.3, "limit": 50}
_chimes = {}  # appid → (日期, 当天判定插话的次数)
_data_dir = [""]
_last_state = ["未启动"]
_ticker = [None]
RETRY_S = 60
TICK_S = 15
HISTORY_MAX = 60
KEEP_MAX = 500

_PRESET_GREETINGS = {
    "温柔学姐-完整": [
        {"name": "早安", "at": "07:30", "window_min": 30,
         "lines": ["早上好呀，今天也要记得吃早饭哦。", "早安～新的一天，慢慢来就好。"]},
        {"name": "午间", "at": "12:10", "window_min": 20,
         "lines": ["中午啦，先吃饭，休息一会儿再继续吧。"]},
        {"name": "晚安", "at": "23:00", "window_min": 30,
         "lines": ["不早了，早点休息吧，晚安。", "今天辛苦了，放下手机好好睡一觉。"]},
    ],
    "元气同桌-精简": [
        {"name": "早安", "at": "07:40", "window_min": 20,
         "lines": ["早！再不起床就要迟到啦～", "起床起床！今天也要元气满满！"]},
        {"name": "晚安", "at": "23:10", "window_min": 20,
         "lines": ["该睡啦，明天见！", "晚安，别熬夜打游戏了哈。"]},
    ],
}


# ---------- 小工具 ----------

def _log(who, msg):
    _log_lines.append("%s [%s] %s" % (time.strftime("%m-%d %H:%M:%S"), who, msg))


def _read_json(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def _write_json(path, obj):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(obj, f, ensure_ascii=False, indent=1)
    os.replace(tmp, path)


def _read_text(path):
    try:
        with open(path, encoding="utf-8") as f:
            return f.read().strip()
    except OSError:
        return ""


def _fmt(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t or 0))


def _llm_conf():
    conf = _read_json(os.path.join(_data_dir[0], "llm.json"), {}) if _data_dir[0] else {}
    for k in ("api", "model", "vision_model", "judge_model"):
        if _llm.get(k) and not conf.get(k):
            conf[k] = _llm[k]
    conf.setdefault("model", "deepseek-chat")
    return conf


def _chat_call(api, key, model, messages, effort=""):
    """一次 chat/completions 调用；返回解析后的应答 JSON，HTTP 出错时抛 RuntimeError（带正文）。"""
    url = api.rstrip("/")
    if not url.endswith("/chat/completions"):
        url += "/chat/completions"
    body = {"model": model, "messages": messages}
    if effort:
        body["reasoning_effort"] = effort
    req = urllib.request.Request(url, json.dumps(body).encode(), method="POST",
                                 headers={"Content-Type": "application/json", "Authorization": "Bearer " + key})
    try:
        with urllib.request.urlopen(req, timeout=90) as r:
            return json.loads(r.read().decode())
    except urllib.error.HTTPError as e:
        raise RuntimeError("HTTP %d %s" % (e.code, e.read().decode(errors="replace")[:500]))


def _answer_text(resp):
    text = ((resp.get("choices") or [{}])[0].get("message") or {}).get("content") or ""
    return re.sub(r"<think>.*?</think>", "", text, flags=re.S).strip()


# ---------- 记忆 ----------

def _mem_path(bot_dir):
    return os.path.join(bot_dir, "memory.json")


def _undo_path(bot_dir):
    return os.path.join(bot_dir, "memory_undo.json")


def _mem_read(bot_dir):
    m = _read_json(_mem_path(bot_dir), {})
    return m if isinstance(m, dict) else {}


def _mem_add(bot_dir, key, entries):
    with _mem_lock:
        m = _mem_read(bot_dir)
        m[key] = (m.get(key) or []) + entries
        m[key] = m[key][-KEEP_MAX:]
        _write_json(_mem_path(bot_dir), m)


def _owner(mem):
    """本人号：最早私聊过本 bot 的 QQ 用户。"""
    firsts = [((v or [{}])[0].get("t") or 0, k[1:]) for k, v in mem.items() if k.startswith("p") and v]
    return min(firsts)[1] if firsts else ""


def memory_list(bot_dir):
    with _mem_lock:
        mem = _mem_read(bot_dir)
    out = []
    for k, v in mem.items():
        v = [e for e in (v or []) if isinstance(e, dict)]
        kind = "群聊" if k.startswith("g") else "私聊"
        who = []
        for e in v:
            if e.get("role") == "user" and e.get("who") and e["who"] not in who:
                who.append(e["who"])
        last = v[-1] if v else {}
        out.append({
            "key": k, "session_id": k, "type": kind, "count": len(v),
            "last": (last.get("text") or "")[:40], "title": "%s %s" % (kind, k[1:9]),
            "summary": " / ".join((e.get("text") or "")[:30] for e in v[-3:]), "who": who,
            "started_at": _fmt(v[0].get("t")) if v else "", "_t": last.get("t") or 0,
        })
    out.sort(key=lambda s: s.pop("_t"), reverse=True)
    return json.dumps(out, ensure_ascii=False)


def memory_delete_many(bot_dir, keys_json):
    keys = json.loads(keys_json or "[]")
    with _mem_lock:
        mem = _mem_read(bot_dir)
        gone = {k: mem.pop(k) for k in keys if k in mem}
        if not gone:
            return "没有找到要删除的会话"
        _write_json(_mem_path(bot_dir), mem)
        _write_json(_undo_path(bot_dir), gone)
    return "已删除 %d 个会话（%d 条记忆）" % (len(gone), sum(len(v or []) for v in gone.values()))


def memory_delete(bot_dir, key):
    return memory_delete_many(bot_dir, json.dumps([key]))


def memory_undo(bot_dir):
    with _mem_lock:
        gone = _read_json(_undo_path(bot_dir), None)
        if not gone:
            return "没有可撤销的删除"
        mem = _mem_read(bot_dir)
        for k, v in gone.items():
            mem[k] = sorted((v or []) + (mem.get(k) or []), key=lambda e: e.get("t") or 0)
        _write_json(_mem_path(bot_dir), mem)
        os.remove(_undo_path(bot_dir))
    return "已撤销：恢复 %d 个会话" % len(gone)


def memory_clear(bot_dir):
    with _mem_lock:
        mem = _mem_read(bot_dir)
        _write_json(_mem_path(bot_dir), {})
        if os.path.exists(_undo_path(bot_dir)):
            os.remove(_undo_path(bot_dir))
    return "已清空 %d 个会话（%d 条记忆）" % (len(mem), sum(len(v or []) for v in mem.values()))


def ids_for(bot_dir):
    with _mem_lock:
        mem = _mem_read(bot_dir)
    users = []
    for v in mem.values():
        for e in v or []:
            if e.get("role") == "user" and e.get("who") and e["who"] not in users:
                users.append(e["who"])
    return json.dumps({"groups": [k[1:] for k in mem if k.startswith("g")], "users": users, "owner": _owner(mem)})


def _image_files(bot_dir):
    d = os.path.join(bot_dir, "images")
    return [p for p in (os.path.join(d, n) for n in (os.listdir(d) if os.path.isdir(d) else [])) if os.path.isfile(p)]


def image_cache_size(bot_dir):
    return sum(os.path.getsize(p) for p in _image_files(bot_dir))


def clear_image_cache(bot_dir):
    files = size = 0
    for p in _image_files(bot_dir):
        n = os.path.getsize(p)
        os.remove(p)
        files, size = files + 1, size + n
    return json.dumps({"files": files, "bytes": size})


# ---------- 定时消息 ----------

def task_list(data_dir):
    with _task_lock:
        tasks = _read_json(os.path.join(str(data_dir), "tasks.json"), [])
    return json.dumps(tasks if isinstance(tasks, list) else [], ensure_ascii=False)


def task_save(data_dir, json_array):
    try:
        tasks = json.loads(json_array)
    except ValueError as e:
        return "保存失败：不是合法的 JSON（%s）" % e
    if not isinstance(tasks, list) or not all(isinstance(t, dict) for t in tasks):
        return "保存失败：需要一个由对象组成的 JSON 数组"
    with _task_lock:
        _write_json(os.path.join(str(data_dir), "tasks.json"), tasks)
    return ""


# ---------- 单个 bot ----------

class _Bot:
    def __init__(self, conf, data_dir):
        self.appid = str(conf.get("appid", "")).strip()
        self.secret = str(conf.get("secret", ""))
        self.conf = conf
        self.name = str(conf.get("name") or "").strip() or self.appid
        self.dir = os.path.join(data_dir, self.appid)
        self.status = "连接中"
        self.stop = threading.Event()
        self.guard = threading.Lock()
        self.loop = self.task = self.client = None
        self.thread = threading.Thread(target=self._run, name="bot-" + self.appid, daemon=True)

    def online(self):
        return self.status == "已上线" and self.loop is not None

    def _run(self):
        os.makedirs(self.dir, exist_ok=True)
        while not self.stop.is_set():
            self.status = "连接中"
            loop = asyncio.new_event_loop()
            err = None
            try:
                with self.guard:
                    if self.stop.is_set():
                        break
                    self.client = _make_client(self)
                    self.loop, self.task = loop, loop.create_task(
                        self.client.start(appid=self.appid, secret=self.secret))
                _log(self.name, "连接中")
                loop.run_until_complete(self.task)
                err = "连接已断开"
            except asyncio.CancelledError:
                pass
            except Exception as e:
                err = str(e) or type(e).__name__
            finally:
                try:
                    loop.run_until_complete(self.client.close())
                except Exception:
                    pass
                with self.guard:
                    self.loop = self.task = None
                loop.close()
            if self.stop.is_set():
                break
            self.status = "失败：%s（%d 秒后重试）" % (err, RETRY_S)
            _log(self.name, self.status)
            self.stop.wait(RETRY_S)
        self.status = "已停止"
        _log(self.name, "已停止")

    def halt(self, wait=5):
        self.stop.set()
        with self.guard:
            if self.loop and self.task:
                self.loop.call_soon_threadsafe(self.task.cancel)
        if wait and self.thread is not threading.current_thread():
            self.thread.join(wait)

    def send(self, kind, target, text):
        """主动消息（定时 / 问候），从调度线程发到本 bot 的事件循环里。"""
        with self.guard:
            loop, client = self.loop, self.client
        if not loop or not self.online():
            raise RuntimeError("未上线")
        api = client.api
        coro = (api.post_group_message(group_openid=target, msg_type=0, content=text) if kind == "group"
                else api.post_c2c_message(openid=target, msg_type=0, content=text))
        asyncio.run_coroutine_threadsafe(coro, loop).result(30)
        _mem_add(self.dir, ("g" if kind == "group" else "p") + target,
                 [{"role": "assistant", "who": "", "text": text, "t": int(time.time())}])

    async def on_message(self, message, key, who, addressed):
        try:
            text = (message.content or "").strip()
            images = await asyncio.to_thread(self._cache_images, message)
            if not addressed and not await asyncio.to_thread(self._should_chime, key, text):
                return
            reply = await asyncio.to_thread(self._answer, key, who, text, images)
            if reply:
                await message.reply(content=reply)
                _log(self.name, "回复 %s：%s" % (key[:12], reply[:60]))
        except asyncio.CancelledError:
            raise
        except Exception as e:
            _log(self.name, "处理消息失败：%s" % e)

    def _cache_images(self, message):
        paths = []
        for a in message.attachments or []:
            url = a.url or ""
            if not str(a.content_type or "").startswith("image") or not url:
                continue
            if not re.match(r"^https?://", url):
                url = "https://" + url.lstrip("/")
            ext = os.path.splitext(a.filename or "")[1] or ".img"
            p = os.path.join(self.dir, "images", hashlib.sha1(url.encode()).hexdigest()[:20] + ext)
            try:
                if not os.path.exists(p):
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    with urllib.request.urlopen(url, timeout=20) as r:
                        data = r.read()
                    with open(p, "wb") as f:
                        f.write(data)
                paths.append((p, a.content_type))
            except OSError as e:
                _log(self.name, "图片没存下：%s" % e)
        return paths

    def _system(self, who):
        persona = _read_text(os.path.join(self.dir, "persona.txt"))
        aliases = (_read_json(os.path.join(self.dir, "phrases.json"), {}) or {}).get("aliases") or {}
        with _mem_lock:
            owner = _owner(_mem_read(self.dir))
        call = aliases.get("master") if who and who == owner else aliases.get("others")
        if call:
            persona += "\n称呼对方为「%s」。" % call
        return persona.strip()

    def _history(self, key, budget):
        with _mem_lock:
            entries = (_mem_read(self.dir).get(key) or [])[-HISTORY_MAX:]
        out, used = [], 0
        for e in reversed(entries):
            used += len(e.get("text") or "")
            if used > budget:
                break
            out.insert(0, {"role": "assistant" if e.get("role") == "assistant" else "user", "content": e.get("text") or ""})
        return out

    def _chimed(self, n):
        """今天已插话的次数，先加上 n。"""
        day = time.strftime("%Y-%m-%d")
        with _lock:
            d, c = _chimes.get(self.appid, (day, 0))
            c = (c if d == day else 0) + n
            _chimes[self.appid] = (day, c)
        return c

    def _should_chime(self, key, text):
        if not text or self._chimed(0) >= _judge["limit"]:
            return False
        if _judge["mode"] == "random":
            yes = random.random() < _judge["prob"]
        else:
            conf = _llm_conf()
            msgs = [{"role": "system", "content": self._system("") + "\n\n你在群里旁听。判断你现在该不该插话，只回答「是」或「否」。"}]
            msgs += self._history(key, 4000)[-10:] + [{"role": "user", "content": text}]
            resp = _chat_call(conf.get("api", ""), _llm["key"], conf.get("judge_model") or conf["model"], msgs)
            yes = _answer_text(resp).startswith(("是", "yes", "Yes"))
        return yes and self._chimed(1) <= _judge["limit"]

    def _answer(self, key, who, text, images):
        conf = _llm_conf()
        now = int(time.time())
        shown = text + ("[图片]" * len(images))
        _mem_add(self.dir, key, [{"role": "user", "who": who, "text": shown, "t": now}])
        try:
            budget = int(conf.get("context_window") or 131072)
        except (TypeError, ValueError):
            budget = 131072
        msgs = self._history(key, budget) or [{"role": "user", "content": shown}]
        model = conf["model"]
        if images and conf.get("vision_model"):
            model = conf["vision_model"]
            parts = [{"type": "text", "text": text}]
            for p, ctype in images:
                with open(p, "rb") as f:
                    b64 = base64.b64encode(f.read()).decode()
                parts.append({"type": "image_url", "image_url": {"url": "data:%s;base64,%s" % (ctype, b64)}})
            msgs[-1] = {"role": "user", "content": parts}
        system = self._system(who)
        if system:
            msgs.insert(0, {"role": "system", "content": system})
        reply = _answer_text(_chat_call(conf.get("api", ""), _llm["key"], model, msgs, conf.get("reasoning_effort") or ""))
        if reply:
            _mem_add(self.dir, key, [{"role": "assistant", "who": "", "text": reply, "t": int(time.time())}])
        return reply


def _make_client(bot):
    if botpy is None:
        raise RuntimeError("botpy 不可用")

    class _Client(botpy.Client):
        async def on_ready(self):
            bot.status = "已上线"
            _log(bot.name, "已上线")

        async def on_group_at_message_create(self, message):
            await bot.on_message(message, "g" + message.group_openid, message.author.member_openid, True)

        async def on_group_message_create(self, message):
            await bot.on_message(message, "g" + message.group_openid, message.author.member_openid, False)

        async def on_c2c_message_create(self, message):
            await bot.on_message(message, "p" + message.author.user_openid, message.author.user_openid, True)

    return _Client(intents=botpy.Intents(public_messages=True))


# ---------- 调度：定时消息 + 问候 ----------

def _tick():
    while True:
        time.sleep(TICK_S)
        try:
            _run_tasks()
            with _lock:
                bots = [b for b in _bots.values() if b.online()]
            for b in bots:
                _run_greetings(b)
        except Exception as e:
            _log("调度", "出错：%s" % e)


def _run_tasks():
    if not _data_dir[0]:
        return
    path = os.path.join(_data_dir[0], "tasks.json")
    now = time.time()
    with _lock:
        online = {a for a, b in _bots.items() if b.online()}
    with _task_lock:
        tasks = _read_json(path, [])
        # 没上线的 bot 的任务先留着，晚了一小时以上才跳到下一天
        due = [t for t in tasks if isinstance(t, dict) and t.get("enabled", True) and float(t.get("next") or 0) <= now
               and (str(t.get("appid")) in online or float(t.get("next") or 0) < now - 3600)]
        for t in due:
            nxt = float(t.get("next") or now)
            while nxt <= now:
                nxt += 86400
            t["next"] = nxt
        if due:
            _write_json(path, tasks)
    for t in due:
        with _lock:
            b = _bots.get(str(t.get("appid")))
        target = str(t.get("target") or "")
        kind = "c2c" if t.get("kind") == "c2c" else "group"
        if target[:1] == ("p" if kind == "c2c" else "g"):
            target = target[1:]
        try:
            if not b:
                raise RuntimeError("bot 没在运行")
            b.send(kind, target, str(t.get("text") or ""))
            _log(b.name, "定时消息已发到 %s" % target[:12])
        except Exception as e:
            _log(str(t.get("appid")), "定时消息没发出：%s" % e)


def _run_greetings(bot):
    g = _read_json(os.path.join(bot.dir, "greetings.json"), {})
    if not isinstance(g, dict) or not g.get("enabled", True) or not g.get("slots"):
        return
    now = time.time()
    day = time.strftime("%Y-%m-%d")
    sent_path = os.path.join(bot.dir, "greet_sent.json")
    sent = _read_json(sent_path, {})
    preset = _PRESET_GREETINGS.get(_read_text(os.path.join(bot.dir, "persona_name.txt"))) or []
    for s in g["slots"]:
        try:
            hh, mm = (int(x) for x in str(s.get("at", "")).split(":"))
        except ValueError:
            continue
        name = s.get("name") or s.get("at")
        if s.get("disabled") or sent.get(name) == day:
            continue
        window = int(s.get("window_min") or 30) * 60
        start = time.mktime(time.localtime(now)[:3] + (hh, mm, 0, 0, 0, -1))
        at = start + random.Random("%s%s%s" % (bot.appid, name, day)).uniform(0, window)
        if not at <= now < start + window:
            continue
        lines = s.get("lines") or []
        if g.get("preset"):
            p = next((p for p in preset if p["name"] == name), None) or next((p for p in preset if p["at"] == s.get("at")), None)
            lines = p["lines"] if p else []
        if not lines:
            continue
        with _mem_lock:
            mem = _mem_read(bot.dir)
        targets = g.get("targets") or {}
        dest = [("c2c", _owner(mem))] if targets.get("owner", True) and _owner(mem) else []
        if targets.get("groups", True):
            dest += [("group", k[1:]) for k in mem if k.startswith("g")]
        for kind, target in dest:
            try:
                bot.send(kind, target, random.choice(lines))
            except Exception as e:
                _log(bot.name, "问候没发出：%s" % e)
        sent[name] = day
        _write_json(sent_path, sent)
        _log(bot.name, "问候「%s」已发 %d 处" % (name, len(dest)))


# ---------- BotHost 调用的入口 ----------

def set_llm(key, api, model, vision_model, judge_model, summary_model, search_model):
    _llm.update(key=key or "", api=api or "", model=model or "", vision_model=vision_model or "",
                judge_model=judge_model or "", summary_model=summary_model or "", search_model=search_model or "")


def set_reply_judge(mode, prob):
    try:
        p = min(max(float(prob), 0.0), 1.0)
    except (TypeError, ValueError):
        p = 0.3
    _judge.update(mode="random" if mode == "random" else "llm", prob=p)


def set_daily_limit(limit):
    try:
        _judge["limit"] = int(str(limit).strip())
    except ValueError:
        _judge["limit"] = 50


def set_group_autochat(on):
    """BotHost 仍会调用；非 @ 消息插不插话只看回复判定，这个开关不再起作用。"""


def _start(conf, data_dir):
    b = _Bot(conf, data_dir)
    _bots[b.appid] = b
    b.thread.start()
    return b


def start_all(enabled_json, data_dir):
    _data_dir[0] = str(data_dir)
    wanted, lines, old = {}, [], []
    for c in json.loads(enabled_json or "[]"):
        appid = str(c.get("appid", "")).strip()
        if not appid or not c.get("enabled", True):
            continue
        if not c.get("secret"):
            lines.append("%s：缺少 secret，没启动" % (c.get("name") or appid))
            continue
        wanted[appid] = c
    with _lock:
        for appid in list(_bots):
            b = _bots[appid]
            c = wanted.get(appid)
            if c and b.thread.is_alive() and b.secret == c.get("secret"):
                lines.append("%s：已在运行" % b.name)
                wanted.pop(appid)
            else:
                old.append(_bots.pop(appid))
        for b in old:
            b.halt(wait=0)
        for c in wanted.values():
            b = _start(c, data_dir)
            lines.append("%s：连接中" % b.name)
        if _ticker[0] is None:
            _ticker[0] = threading.Thread(target=_tick, name="bot-ticker", daemon=True)
            _ticker[0].start()
    for b in old:
        b.thread.join(5)
    return "\n".join(lines)


def stop_one(appid):
    with _lock:
        b = _bots.pop(str(appid), None)
    if b:
        b.halt()
        _last_state[0] = "已停止"


def stop_all():
    with _lock:
        bots = list(_bots.values())
        _bots.clear()
    for b in bots:
        b.halt(wait=0)
    for b in bots:
        b.thread.join(5)
    if bots:
        _last_state[0] = "已停止"


def restart_one(appid, secret, data_dir, reason):
    with _lock:
        b = _bots.get(str(appid))
        if not b:
            return "%s 没在运行" % appid
        conf = dict(b.conf, secret=secret or b.secret)
    b.halt()
    with _lock:
        if _bots.get(b.appid) is b:
            _start(conf, str(data_dir))
    return "已重启 %s%s" % (b.name, "（%s）" % reason if reason else "")


def is_running(appid=None):
    with _lock:
        if appid is None:
            return any(b.thread.is_alive() for b in _bots.values())
        b = _bots.get(str(appid))
        return bool(b and b.thread.is_alive())


def state_text():
    with _lock:
        bots = list(_bots.values())
    if not bots:
        return _last_state[0]
    on = sum(1 for b in bots if b.status == "已上线")
    parts = ["已上线 %d/%d" % (on, len(bots))] if on else []
    wait = sum(1 for b in bots if b.status == "连接中")
    if wait:
        parts.append("连接中 %d" % wait)
    bad = [b for b in bots if b.status.startswith("失败")]
    if bad:
        parts.append("失败 %d：%s %s" % (len(bad), bad[0].name, bad[0].status[3:]))
    return " · ".join(parts) or "已停止"


def snapshot():
    with _lock:
        return json.dumps([{"appid": b.appid, "name": b.name, "status": b.status} for b in _bots.values()],
                          ensure_ascii=False)


def log_text(n=150):
    return "\n".join(list(_log_lines)[-int(n):])


def python_version():
    return platform.python_version()


def probe():
    out = ["python %s" % platform.python_version()]
    for mod in ("botpy", "ssl", "asyncio", "urllib.request"):
        try:
            importlib.import_module(mod)
            out.append("%s ok" % mod)
        except Exception as e:
            out.append("%s ✗ %s" % (mod, str(e) or type(e).__name__))
    return "\n".join(out)


def verify_reasoning_effort(api, key, model, effort, data_dir):
    effort = (effort or "").strip()
    shown = effort or "不指定"
    t0 = time.time()
    try:
        resp = _chat_call(api, key, model or "deepseek-chat", [{"role": "user", "content": "1+1 等于几？只回答数字。"}], effort)
    except Exception as e:
        msg = str(e)
        line = ("失败：接口不接受 reasoning_effort=%s" % effort) if effort and "reasoning_effort" in msg else "失败：%s" % msg[:60]
        _log("模型", "思考强度 %s 验证：%s" % (shown, line))
        return json.dumps({"state": "fail", "line": line, "detail": msg}, ensure_ascii=False)
    msg = ((resp.get("choices") or [{}])[0].get("message") or {})
    tokens = (((resp.get("usage") or {}).get("completion_tokens_details") or {}).get("reasoning_tokens") or 0)
    thought = bool(msg.get("reasoning_content")) or tokens > 0
    if thought:
        state, line = "ok", "通过：%s 可用，返回了思考内容（%d tokens）" % (shown, tokens)
    elif effort and effort != "none":
        state, line = "warn", "接口接受了 %s，但回复里看不到思考内容" % shown
    else:
        state, line = "ok", "通过：%s 可用，没有思考内容" % shown
    detail = "用时 %.1f 秒\n回复：%s\nusage：%s" % (time.time() - t0, _answer_text(resp)[:200],
                                              json.dumps(resp.get("usage") or {}, ensure_ascii=False))
    _log("模型", "思考强度 %s 验证：%s" % (shown, line))
    return json.dumps({"state": state, "line": line, "detail": detail}, ensure_ascii=False)
