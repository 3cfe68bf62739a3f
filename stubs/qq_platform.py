#!/usr/bin/env python3
"""Stand-in for the QQ bot open platform (bots.qq.com + api.sgroup.qq.com), on loopback.

    python3 stubs/qq_platform.py --bot APPID:SECRET [--bot ...] [--heartbeat MS]

Prints "port N" (chosen at start). Point botpy at it with
BOTPY_TOKEN_URL=http://127.0.0.1:N/app/getAppAccessToken and BOTPY_API_BASE=http://127.0.0.1:N.
  POST /app/getAppAccessToken {appId, clientSecret}  -> {access_token, expires_in}; wrong secret: 401
  GET  /gateway                                      -> {url: ws://127.0.0.1:N/websocket}
  GET  /websocket       WebSocket gateway: hello, identify -> READY, heartbeat ACK, dispatches
  POST /send {appid?, kind: group|c2c, group_openid, user_openid, content, at: true, image: false}
       hands a message to the connected bots (GROUP_AT_MESSAGE_CREATE, GROUP_MESSAGE_CREATE when
       at is false, C2C_MESSAGE_CREATE) -> {id, delivered}
  POST /v2/groups/{openid}/messages, /v2/users/{openid}/messages  record what a bot sends
  GET  /sent            -> everything recorded, [{appid, kind, target, body}]
  GET  /img/{name}.png  -> a small PNG, the URL used for image attachments
"""
import argparse, base64, hashlib, itertools, json, os, queue, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ids = itertools.count(1)
lock = threading.Lock()
bots, tokens, sessions, sent = {}, {}, [], []  # appid->secret, token->appid, [(appid, queue)], records


def png():
    raw = b"\x00\xff\x80\x00"  # one row: filter byte + one RGB pixel
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def reply(self, code, obj, ctype="application/json"):
        data = obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def caller(self):
        auth = self.headers.get("Authorization", "")
        return tokens.get(auth[6:]) if auth.startswith("QQBot ") else None

    def do_GET(self):
        if self.path == "/gateway":
            if not self.caller():
                return self.reply(401, {"code": 11241, "message": "invalid token"})
            return self.reply(200, {"url": "ws://127.0.0.1:%d/websocket" % self.server.server_port})
        if self.path == "/sent":
            with lock:
                return self.reply(200, list(sent))
        if self.path.startswith("/img/"):
            return self.reply(200, png(), "image/png")
        if self.path == "/websocket" and self.headers.get("Upgrade", "").lower() == "websocket":
            return self.websocket()
        self.reply(404, {"message": "not found"})

    def do_POST(self):
        parts = self.path.strip("/").split("/")
        if self.path == "/app/getAppAccessToken":
            b = self.body()
            if bots.get(str(b.get("appId"))) != b.get("clientSecret") or not b.get("clientSecret"):
                return self.reply(401, {"code": 100016, "message": "invalid appid or secret"})
            token = base64.urlsafe_b64encode(os.urandom(18)).decode()
            with lock:
                tokens[token] = str(b["appId"])
            return self.reply(200, {"access_token": token, "expires_in": "7200"})
        if self.path == "/send":
            return self.send_event(self.body())
        if len(parts) == 4 and parts[0] == "v2" and parts[1] in ("groups", "users") and parts[3] == "messages":
            appid = self.caller()
            if not appid:
                return self.reply(401, {"code": 11241, "message": "invalid token"})
            rec = {"appid": appid, "kind": "group" if parts[1] == "groups" else "c2c",
                   "target": parts[2], "body": self.body()}
            with lock:
                sent.append(rec)
            return self.reply(200, {"id": "sent-%d" % next(ids), "timestamp": int(time.time())})
        self.reply(404, {"message": "not found"})

    def send_event(self, b):
        mid = "msg-%d" % next(ids)
        d = {"id": mid, "content": b.get("content", ""),
             "timestamp": time.strftime("%Y-%m-%dT%H:%M:%S+08:00")}
        if b.get("image"):
            d["attachments"] = [{"content_type": "image/png", "filename": mid + ".png",
                                 "url": "http://127.0.0.1:%d/img/%s.png" % (self.server.server_port, mid)}]
        if b.get("kind") == "c2c":
            t = "C2C_MESSAGE_CREATE"
            d["author"] = {"user_openid": b.get("user_openid", "")}
        else:
            t = "GROUP_AT_MESSAGE_CREATE" if b.get("at", True) else "GROUP_MESSAGE_CREATE"
            d["group_openid"] = b.get("group_openid", "")
            d["author"] = {"member_openid": b.get("user_openid", "")}
        with lock:
            targets = [q for a, q in sessions if not b.get("appid") or a == str(b["appid"])]
        for q in targets:
            q.put((t, d))
        self.reply(200, {"id": mid, "delivered": len(targets)})

    # --- WebSocket gateway ---
    def websocket(self):
        key = self.headers["Sec-WebSocket-Key"]
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        self.close_connection = True
        wlock, seq = threading.Lock(), itertools.count(1)

        def send(obj):
            data = json.dumps(obj, ensure_ascii=False).encode()
            n = len(data)
            head = bytes([0x81]) + (bytes([n]) if n < 126 else bytes([126]) + struct.pack(">H", n)
                                    if n < 65536 else bytes([127]) + struct.pack(">Q", n))
            with wlock:
                self.wfile.write(head + data)
                self.wfile.flush()

        send({"op": 10, "d": {"heartbeat_interval": self.server.heartbeat}})
        msg = self.recv()
        appid = msg and msg.get("op") == 2 and tokens.get(str(msg["d"].get("token", ""))[6:])
        if not appid:
            send({"op": 9, "d": False})
            return
        send({"op": 0, "s": next(seq), "t": "READY", "d": {"version": 1, "session_id": "s-%d" % next(ids),
              "user": {"id": appid, "username": "bot" + appid, "bot": True}, "shard": [0, 1]}})
        q, alive = queue.Queue(), [True]
        with lock:
            sessions.append((appid, q))

        def pump():
            while alive[0]:
                try:
                    t, d = q.get(timeout=0.5)
                except queue.Empty:
                    continue
                try:
                    send({"op": 0, "s": next(seq), "t": t, "d": d})
                except OSError:
                    return

        threading.Thread(target=pump, daemon=True).start()
        try:
            while True:
                msg = self.recv()
                if msg is None:
                    break
                if msg.get("op") == 1:
                    send({"op": 11})
        finally:
            alive[0] = False
            with lock:
                sessions.remove((appid, q))

    def recv(self):
        try:
            b0, b1 = self.rfile.read(2)
            n = b1 & 0x7F
            if n == 126:
                n = struct.unpack(">H", self.rfile.read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.rfile.read(8))[0]
            mask = self.rfile.read(4) if b1 & 0x80 else b"\0\0\0\0"
            data = bytes(c ^ mask[i % 4] for i, c in enumerate(self.rfile.read(n)))
        except (ValueError, OSError):
            return None
        if b0 & 0x0F == 8:
            return None
        return json.loads(data) if b0 & 0x0F == 1 else {}


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--bot", action="append", default=[], help="APPID:SECRET")
    ap.add_argument("--heartbeat", type=int, default=30000)
    a = ap.parse_args()
    for b in a.bot:
        appid, _, secret = b.partition(":")
        bots[appid] = secret
    srv = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    srv.daemon_threads = True
    srv.heartbeat = a.heartbeat
    print("port %d" % srv.server_port, flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
