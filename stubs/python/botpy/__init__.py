# Stand-in for the QQ bot SDK `botpy` (qq-botpy, not installable here): only the part bot_runner
# calls, written from bot_runner's needs. Standard library only. It does the platform's real work:
# access token from appid + secret, the gateway URL, a WebSocket session (identify, heartbeat,
# dispatch of group @-messages, group messages and C2C direct messages to the on_<event> handlers)
# and posting messages. The platform's addresses are settings read at call time:
#   BOTPY_TOKEN_URL  (default https://bots.qq.com/app/getAppAccessToken)
#   BOTPY_API_BASE   (default https://api.sgroup.qq.com)
import asyncio
import base64
import hashlib
import json
import os
import ssl
import struct
import time
import urllib.error
import urllib.parse
import urllib.request

__version__ = "standin"


class ServerError(Exception):
    pass


class AuthenticationFailedError(ServerError):
    pass


def _token_url():
    return os.environ.get("BOTPY_TOKEN_URL") or "https://bots.qq.com/app/getAppAccessToken"


def _api_base():
    return (os.environ.get("BOTPY_API_BASE") or "https://api.sgroup.qq.com").rstrip("/")


def _http(method, url, body=None, headers=None, timeout=10):
    data = None if body is None else json.dumps(body).encode()
    req = urllib.request.Request(url, data=data, method=method, headers=dict(headers or {}))
    if data is not None:
        req.add_header("Content-Type", "application/json")
    try:
        with urllib.request.urlopen(req, timeout=timeout) as r:
            status, raw = r.status, r.read()
    except urllib.error.HTTPError as e:
        status, raw = e.code, e.read()
    try:
        obj = json.loads(raw.decode() or "{}")
    except ValueError:
        obj = {"message": raw.decode(errors="replace")[:200]}
    return status, obj


class Intents:
    def __init__(self, public_messages=False):
        # GROUP_AND_C2C_EVENT
        self.value = (1 << 25) if public_messages else 0


class BotAPI:
    def __init__(self, appid, secret, timeout=5):
        self._appid, self._secret, self._timeout = appid, secret, timeout
        self._token, self._expires = "", 0.0

    async def _access_token(self):
        if self._token and time.time() < self._expires - 60:
            return self._token
        status, obj = await asyncio.to_thread(
            _http, "POST", _token_url(), {"appId": self._appid, "clientSecret": self._secret}, None, self._timeout)
        if status != 200 or not obj.get("access_token"):
            raise AuthenticationFailedError("get access token failed: %s %s" % (status, obj.get("message", obj)))
        self._token = obj["access_token"]
        self._expires = time.time() + float(obj.get("expires_in") or 7200)
        return self._token

    async def _request(self, method, path, body=None):
        token = await self._access_token()
        headers = {"Authorization": "QQBot " + token, "X-Union-Appid": self._appid}
        status, obj = await asyncio.to_thread(_http, method, _api_base() + path, body, headers, self._timeout)
        if status == 401:
            raise AuthenticationFailedError("%s %s: 401 %s" % (method, path, obj.get("message", "")))
        if status >= 400:
            raise ServerError("%s %s: %s %s" % (method, path, status, obj.get("message", obj)))
        return obj

    async def get_gateway(self):
        return (await self._request("GET", "/gateway"))["url"]

    async def post_group_message(self, group_openid, msg_type=0, content=None, msg_id=None, msg_seq=1):
        body = {"msg_type": msg_type, "content": content, "msg_seq": msg_seq}
        if msg_id:
            body["msg_id"] = msg_id
        return await self._request("POST", "/v2/groups/%s/messages" % group_openid, body)

    async def post_c2c_message(self, openid, msg_type=0, content=None, msg_id=None, msg_seq=1):
        body = {"msg_type": msg_type, "content": content, "msg_seq": msg_seq}
        if msg_id:
            body["msg_id"] = msg_id
        return await self._request("POST", "/v2/users/%s/messages" % openid, body)


class _Obj:
    """Attribute view of a JSON object from the gateway (missing fields read as None)."""

    def __init__(self, d):
        self.__dict__.update(d or {})

    def __getattr__(self, name):
        return None


class _Message:
    def __init__(self, api, d):
        self._api = api
        self.id = d.get("id")
        self.content = d.get("content") or ""
        self.timestamp = d.get("timestamp")
        self.author = _Obj(d.get("author"))
        self.attachments = [_Obj(a) for a in d.get("attachments") or []]


class GroupMessage(_Message):
    def __init__(self, api, d):
        super().__init__(api, d)
        self.group_openid = d.get("group_openid")

    async def reply(self, content=None, msg_type=0, msg_seq=1):
        return await self._api.post_group_message(self.group_openid, msg_type, content, self.id, msg_seq)


class C2CMessage(_Message):
    async def reply(self, content=None, msg_type=0, msg_seq=1):
        return await self._api.post_c2c_message(self.author.user_openid, msg_type, content, self.id, msg_seq)


_EVENTS = {
    "GROUP_AT_MESSAGE_CREATE": GroupMessage,
    "GROUP_MESSAGE_CREATE": GroupMessage,
    "C2C_MESSAGE_CREATE": C2CMessage,
}


class _WebSocket:
    """A small RFC 6455 client over asyncio streams (text frames, ping/pong, close)."""

    def __init__(self, reader, writer):
        self.r, self.w = reader, writer

    @classmethod
    async def connect(cls, url):
        u = urllib.parse.urlsplit(url)
        secure = u.scheme == "wss"
        port = u.port or (443 if secure else 80)
        ctx = ssl.create_default_context() if secure else None
        reader, writer = await asyncio.open_connection(u.hostname, port, ssl=ctx,
                                                       server_hostname=u.hostname if secure else None)
        key = base64.b64encode(os.urandom(16)).decode()
        path = (u.path or "/") + ("?" + u.query if u.query else "")
        writer.write(("GET %s HTTP/1.1\r\nHost: %s\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                      "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n" % (path, u.netloc, key)).encode())
        await writer.drain()
        head = (await reader.readuntil(b"\r\n\r\n")).decode("latin-1")
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
        if " 101 " not in head.split("\r\n")[0] or accept not in head:
            writer.close()
            raise ServerError("websocket handshake failed: " + head.split("\r\n")[0])
        return cls(reader, writer)

    async def send(self, obj, opcode=1):
        data = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
        n = len(data)
        head = bytes([0x80 | opcode])
        if n < 126:
            head += bytes([0x80 | n])
        elif n < 65536:
            head += bytes([0x80 | 126]) + struct.pack(">H", n)
        else:
            head += bytes([0x80 | 127]) + struct.pack(">Q", n)
        mask = os.urandom(4)
        self.w.write(head + mask + bytes(b ^ mask[i % 4] for i, b in enumerate(data)))
        await self.w.drain()

    async def recv(self):
        """The next text message as JSON, or None once the server closes."""
        buf = b""
        while True:
            try:
                b0, b1 = await self.r.readexactly(2)
                n = b1 & 0x7F
                if n == 126:
                    n = struct.unpack(">H", await self.r.readexactly(2))[0]
                elif n == 127:
                    n = struct.unpack(">Q", await self.r.readexactly(8))[0]
                mask = await self.r.readexactly(4) if b1 & 0x80 else None
                data = await self.r.readexactly(n)
            except (asyncio.IncompleteReadError, ConnectionError):
                return None
            if mask:
                data = bytes(b ^ mask[i % 4] for i, b in enumerate(data))
            op = b0 & 0x0F
            if op == 8:
                return None
            if op == 9:
                await self.send(data, 10)
            elif op in (0, 1):
                buf += data
                if b0 & 0x80:
                    return json.loads(buf.decode())

    def close(self):
        self.w.close()


class Client:
    """Subclass it and define async on_ready / on_<event> handlers; `await start(appid, secret)`
    runs the session until the connection ends (raising) or the task is cancelled."""

    def __init__(self, intents, timeout=5):
        self.intents = intents
        self.timeout = timeout
        self.api = None
        self.robot = None
        self._ws = None
        self._tasks = set()

    async def start(self, appid, secret):
        self.api = BotAPI(appid, secret, self.timeout)
        url = await self.api.get_gateway()
        token = await self.api._access_token()
        self._ws = ws = await _WebSocket.connect(url)
        hello = await ws.recv()
        if not hello or hello.get("op") != 10:
            raise ServerError("gateway sent no hello")
        await ws.send({"op": 2, "d": {"token": "QQBot " + token, "intents": self.intents.value,
                                      "shard": [0, 1], "properties": {}}})
        seq = [None]

        async def beat():
            while True:
                await asyncio.sleep(hello["d"]["heartbeat_interval"] / 1000)
                await ws.send({"op": 1, "d": seq[0]})

        heart = asyncio.create_task(beat())
        try:
            while True:
                msg = await ws.recv()
                if msg is None:
                    raise ServerError("gateway closed the connection")
                if msg.get("s") is not None:
                    seq[0] = msg["s"]
                op = msg.get("op")
                if op == 9:
                    raise AuthenticationFailedError("gateway refused the session")
                if op == 7:
                    raise ServerError("gateway asked to reconnect")
                if op == 0:
                    self._dispatch(msg.get("t"), msg.get("d") or {})
        finally:
            heart.cancel()
            ws.close()

    def _dispatch(self, event, d):
        if event == "READY":
            self.robot = _Obj(d.get("user"))
            handler, args = getattr(self, "on_ready", None), ()
        else:
            handler = getattr(self, "on_" + str(event).lower(), None)
            kind = _EVENTS.get(event)
            args = (kind(self.api, d),) if kind else (_Obj(d),)
        if handler:
            t = asyncio.get_running_loop().create_task(handler(*args))
            self._tasks.add(t)
            t.add_done_callback(self._tasks.discard)

    async def close(self):
        for t in list(self._tasks):
            t.cancel()
        if self._ws:
            self._ws.close()
