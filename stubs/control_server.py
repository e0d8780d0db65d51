# Stand-in for the robot's control server, used for local runs and tests.
# Usage: python3 stubs/control_server.py PORT PASSWORD DATA_DIR
# One port serves WebSocket (text commands) and plain HTTP GET of DATA_DIR files.
import base64
import hashlib
import json
import os
import socketserver
import struct
import sys
import threading
import time
import urllib.parse

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
START = time.time()
LOCK = threading.Lock()
COUNT = 0


def recv_exact(f, n):
    data = f.read(n)
    if len(data) < n:
        raise EOFError
    return data


def read_frame(f):
    b0, b1 = recv_exact(f, 2)
    opcode, masked, n = b0 & 0x0F, b1 & 0x80, b1 & 0x7F
    if n == 126:
        n = struct.unpack(">H", recv_exact(f, 2))[0]
    elif n == 127:
        n = struct.unpack(">Q", recv_exact(f, 8))[0]
    mask = recv_exact(f, 4) if masked else b"\0\0\0\0"
    data = bytearray(recv_exact(f, n))
    for i in range(n):
        data[i] ^= mask[i % 4]
    return b0 & 0x80, opcode, bytes(data)


def frame(opcode, payload):
    n = len(payload)
    if n < 126:
        head = struct.pack(">BB", 0x80 | opcode, n)
    elif n < 65536:
        head = struct.pack(">BBH", 0x80 | opcode, 126, n)
    else:
        head = struct.pack(">BBQ", 0x80 | opcode, 127, n)
    return head + payload


def answer(text):
    global COUNT
    with LOCK:
        COUNT += 1
        count = COUNT
    if text.startswith("login"):
        return {"cmd": 42, "ret": 0 if text[5:] == PASSWORD else 1}
    if text == "param":
        return {"cmd": "param", "hostname": "robot-stub", "map_path": "/maps/uav.pcd",
                "locate_mode": "lidar"}
    if text == "state":
        return {"cmd": "state", "uptime": int(time.time() - START), "commands": count}
    return {"cmd": "echo", "text": text}


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline().decode("latin-1")
        parts = line.split()
        headers = {}
        while True:
            h = self.rfile.readline().decode("latin-1").strip()
            if not h:
                break
            k, _, v = h.partition(":")
            headers[k.strip().lower()] = v.strip()
        if len(parts) < 2 or parts[0] != "GET":
            self.wfile.write(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
        elif headers.get("upgrade", "").lower() == "websocket":
            self.websocket(headers.get("sec-websocket-key", ""))
        else:
            self.http_get(parts[1])

    def http_get(self, path):
        path = urllib.parse.unquote(path.split("?")[0]).lstrip("/")
        full = os.path.realpath(os.path.join(DATA_DIR, path))
        if full.startswith(DATA_DIR + os.sep) and os.path.isfile(full):
            with open(full, "rb") as f:
                body = f.read()
            status = "200 OK"
        else:
            body, status = b"not found\n", "404 Not Found"
        self.wfile.write(("HTTP/1.1 %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n"
                          % (status, len(body))).encode() + body)

    def websocket(self, key):
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                          "Connection: Upgrade\r\nSec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        parts = b""
        try:
            while True:
                fin, opcode, data = read_frame(self.rfile)
                if opcode == 0x8:
                    self.wfile.write(frame(0x8, data[:2]))
                    return
                if opcode == 0x9:
                    self.wfile.write(frame(0xA, data))
                elif opcode in (0x1, 0x0):
                    parts += data
                    if fin:
                        reply = answer(parts.decode("utf-8", "replace"))
                        parts = b""
                        self.wfile.write(frame(0x1, json.dumps(reply).encode()))
        except (EOFError, OSError, ValueError):
            pass


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    if len(sys.argv) != 4:
        sys.exit("usage: control_server.py PORT PASSWORD DATA_DIR")
    port, PASSWORD, DATA_DIR = int(sys.argv[1]), sys.argv[2], os.path.realpath(sys.argv[3])
    with Server(("127.0.0.1", port), Handler) as srv:
        print("control server on 127.0.0.1:%d" % port, flush=True)
        try:
            srv.serve_forever()
        except KeyboardInterrupt:
            pass
