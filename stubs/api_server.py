#!/usr/bin/env python3
"""Stand-in for the app's API server (image.photoapp.example), which can't be had here.

Python 3 standard library only. It serves HTTPS on 127.0.0.1:443 and does the
work the app asks for: login codes in demo mode, sessions in the qp_session cookie, users with 100
credits, generation jobs that move one step on each read and end in a PNG drawn by a plain renderer
stand-in (one solid colour worked out from the prompt), per-user history, the public gallery and the
image files. At start it makes, in stubs/run/, a self-signed certificate for the API host, a PKCS12
trust store holding it and a hosts file mapping the host to 127.0.0.1; the test JVM is pointed at
those two files (see pom.xml). No key is committed.
"""
import datetime
import hashlib
import http.cookies
import http.server
import json
import os
import re
import secrets
import ssl
import struct
import subprocess
import threading
import time
import zlib

HOST = "image.photoapp.example"
RUN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "run")
SIZES = {
    "seedream-lite": ["1024x1024", "1360x1024", "1024x1360"],
    "seedream-pro": ["1024x1024", "1360x1024", "1024x1360"],
    "gpt-image-2.5": ["1024x1024", "1536x1024", "1024x1536"],
}

lock = threading.Lock()
codes = {}         # phone -> (code, expires at)
users = {}         # phone -> user
sessions = {}      # token -> phone
generations = []   # every job, oldest first
files = {}         # name -> PNG bytes


def cost(model, size):
    if model == "seedream-lite":
        return 10
    if model == "seedream-pro":
        return 15 if size == "1024x1024" else 30
    return 100


def render_png(prompt, size):
    """The renderer stand-in: an image of the requested size in one colour taken from the prompt."""
    w, h = (int(n) for n in size.split("x"))
    rgb = hashlib.sha256(prompt.encode()).digest()[:3]
    raw = (b"\0" + rgb * w) * h

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def item(g):
    return {k: g[k] for k in ("id", "status", "prompt", "model", "size", "images", "thumbUrl", "error", "createdAt")}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, ctype="application/json", cookie=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)

    def user(self, required=True):
        jar = http.cookies.SimpleCookie(self.headers.get("Cookie", ""))
        token = jar["qp_session"].value if "qp_session" in jar else None
        phone = sessions.get(token)
        if phone is None and required:
            raise ApiError(401, "请先登录")
        return users.get(phone)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path, _, query = self.path.partition("?")
        args = dict(p.split("=", 1) for p in query.split("&") if "=" in p)
        self.payload = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if method == "GET" and path.startswith("/files/"):
            data = files.get(path[len("/files/"):])
            return self.send(200, data, "image/png") if data else self.send(404, b"not found", "text/plain")
        cookie = None
        try:
            with lock:
                result = self.api(method, path, args)
            if isinstance(result, tuple):
                result, cookie = result
            self.send(200, json.dumps({"ok": True, "data": result}).encode(), cookie=cookie)
        except ApiError as e:
            self.send(e.status, json.dumps({"ok": False, "error": str(e)}).encode())

    def api(self, method, path, args):
        if (method, path) == ("POST", "/api/auth/send-code"):
            phone = str(self.payload.get("phone", ""))
            if not re.fullmatch(r"\d{11}", phone):
                raise ApiError(400, "手机号格式不正确")
            code = f"{secrets.randbelow(10 ** 6):06d}"
            codes[phone] = (code, time.time() + 300)
            return {"demo": True, "devCode": code, "expiresInSec": 300}
        if (method, path) == ("POST", "/api/auth/verify"):
            b = self.payload
            phone, code = str(b.get("phone", "")), str(b.get("code", ""))
            sent = codes.get(phone)
            if not sent or sent[0] != code or sent[1] < time.time():
                raise ApiError(400, "验证码错误或已过期")
            del codes[phone]
            if phone not in users:
                users[phone] = {"id": f"u{len(users) + 1}", "nickname": f"象友{phone[-4:]}", "phone": phone,
                                "referralCode": secrets.token_hex(3).upper(), "balance": 100}
            token = secrets.token_urlsafe(24)
            sessions[token] = phone
            return {}, f"qp_session={token}; Path=/; Max-Age=2592000; HttpOnly; Secure"
        if (method, path) == ("GET", "/api/auth/me"):
            u = self.user()
            count = sum(1 for g in generations if g["owner"] == u["id"])
            return {"user": {k: u[k] for k in ("id", "nickname", "phone", "referralCode")},
                    "credits": {"balance": u["balance"]}, "stats": {"generationCount": count}}
        if (method, path) == ("POST", "/api/auth/logout"):
            jar = http.cookies.SimpleCookie(self.headers.get("Cookie", ""))
            if "qp_session" in jar:
                sessions.pop(jar["qp_session"].value, None)
            return {}, "qp_session=; Max-Age=0; Path=/"
        if (method, path) == ("POST", "/api/generate"):
            u = self.user()
            b = self.payload
            prompt, size, model = str(b.get("prompt", "")).strip(), b.get("size"), b.get("model")
            if not prompt:
                raise ApiError(422, "提示词不能为空")
            if len(prompt) > 4000:
                raise ApiError(422, "提示词不能超过 4000 字")
            if size not in SIZES.get(model, []):
                raise ApiError(422, "该模型不支持此尺寸")
            if u["balance"] < cost(model, size):
                raise ApiError(402, "积分不足")
            u["balance"] -= cost(model, size)
            g = {"id": secrets.token_hex(8), "owner": u["id"], "status": "queued", "prompt": prompt, "model": model,
                 "size": size, "images": [], "thumbUrl": None, "error": None, "num": len(generations) + 1,
                 "createdAt": datetime.datetime.now(datetime.timezone.utc).isoformat()}
            generations.append(g)
            return {"generationId": g["id"]}
        if method == "GET" and path.startswith("/api/generate/"):
            u = self.user()
            g = next((g for g in generations if g["id"] == path.rsplit("/", 1)[1] and g["owner"] == u["id"]), None)
            if g is None:
                raise ApiError(404, "任务不存在")
            if g["status"] == "queued":
                g["status"] = "running"
            elif g["status"] == "running":
                files[g["id"] + ".png"] = render_png(g["prompt"], g["size"])
                g.update(status="succeeded", images=[f"/files/{g['id']}.png"], thumbUrl=f"/files/{g['id']}.png")
            return item(g)
        if (method, path) == ("GET", "/api/generate"):
            u = self.user()
            mine = [item(g) for g in reversed(generations) if g["owner"] == u["id"]]
            return {"generations": mine[:int(args.get("take", 50))]}
        if (method, path) == ("GET", "/api/gallery"):
            page, size = max(1, int(args.get("page", 1))), max(1, int(args.get("pageSize", 24)))
            done = [g for g in reversed(generations) if g["status"] == "succeeded"]
            authors = {u["id"]: u["nickname"] for u in users.values()}
            works = [{"id": g["id"], "num": g["num"], "title": None, "prompt": g["prompt"], "author": authors[g["owner"]],
                      "likeCount": 0, "images": g["images"], "thumb": g["thumbUrl"]}
                     for g in done[(page - 1) * size:page * size]]
            return {"works": works, "total": len(done), "hasMore": page * size < len(done)}
        raise ApiError(404, "接口不存在")

    def log_message(self, fmt, *args):
        print("stub:", fmt % args, flush=True)


def make_keys():
    os.makedirs(RUN, exist_ok=True)
    cert, key, store = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    for f in (cert, key, store):
        if os.path.exists(f):
            os.remove(f)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-keyout", key,
                    "-out", cert, "-subj", f"/CN={HOST}", "-addext", f"subjectAltName=DNS:{HOST}"],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    with open(os.path.join(RUN, "hosts"), "w") as f:
        f.write(f"127.0.0.1 localhost\n127.0.0.1 {HOST}\n")
    return cert, key


if __name__ == "__main__":
    cert, key = make_keys()
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"stub: serving https://{HOST} on {server.server_address}", flush=True)
    server.serve_forever()
