#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible chat API (such as api.deepseek.com), on loopback.

    python3 stubs/llm_api.py [--key KEY]

Prints "port N" (chosen at start); use http://127.0.0.1:N as the API address (a /v1 prefix works too).
  GET  /models            -> {data: [{id}, ...]} (a few model names)
  POST /chat/completions  -> answers from the request: "【<system prompt's first line>】收到：<last
       user message>"; reasoning_effort must be one of none/minimal/low/medium/high/xhigh (else 400),
       and any but none adds reasoning_content and reasoning_tokens. Unknown model: 404. With --key,
       another Bearer key gets 401.
"""
import argparse, json, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["deepseek-chat", "deepseek-reasoner", "mini-vision"]
EFFORTS = ["none", "minimal", "low", "medium", "high", "xhigh"]


def text_of(content):
    if isinstance(content, list):
        parts = [p.get("text", "") for p in content if p.get("type") == "text"]
        images = sum(1 for p in content if p.get("type") == "image_url")
        return " ".join(parts) + ("（看到 %d 张图）" % images if images else "")
    return content or ""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message, param=None):
        self.reply(code, {"error": {"message": message, "type": "invalid_request_error", "param": param}})

    def authorized(self):
        if self.server.key and self.headers.get("Authorization") != "Bearer " + self.server.key:
            self.error(401, "invalid api key")
            return False
        return True

    def route(self):
        return self.path[3:] if self.path.startswith("/v1/") else self.path

    def do_GET(self):
        if self.route() != "/models":
            return self.error(404, "not found")
        if self.authorized():
            self.reply(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in MODELS]})

    def do_POST(self):
        if self.route() != "/chat/completions":
            return self.error(404, "not found")
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if not self.authorized():
            return
        if req.get("model") not in MODELS:
            return self.error(404, "model %s does not exist" % req.get("model"), "model")
        effort = req.get("reasoning_effort")
        if effort is not None and effort not in EFFORTS:
            return self.error(400, "unknown reasoning_effort: %s" % effort, "reasoning_effort")
        msgs = req.get("messages") or []
        system = next((text_of(m.get("content")) for m in msgs if m.get("role") == "system"), "")
        user = next((text_of(m.get("content")) for m in reversed(msgs) if m.get("role") == "user"), "")
        answer = "【%s】收到：%s" % (system.strip().split("\n")[0], user)
        message = {"role": "assistant", "content": answer}
        usage = {"prompt_tokens": sum(len(text_of(m.get("content"))) for m in msgs), "completion_tokens": len(answer)}
        if effort and effort != "none":
            message["reasoning_content"] = "（按 %s 档想了想）" % effort
            usage["completion_tokens_details"] = {"reasoning_tokens": len(message["reasoning_content"])}
        self.reply(200, {"id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "model": req["model"],
                         "choices": [{"index": 0, "message": message, "finish_reason": "stop"}], "usage": usage})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--key", default="")
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    srv.daemon_threads = True
    srv.key = a.key
    print("port %d" % srv.server_port, flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
