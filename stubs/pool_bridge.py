#!/usr/bin/env python3
"""Stand-in for the ADA40 collective pool bridge, which commands other machines and can't be had
here: a pool of one node, this machine, on 127.0.0.1 at the port given as the only argument.

GET /status reports this machine's threads, RAM, CPU model and max GHz as read now, and the
per-job time last measured. POST /harmonic {"mode", "jobs"} solves each job with a wave solver of
its own (the phone's rule: 27 x 27 grid, events [tick, x, y, amplitude], readouts
[tick, x, y, channel] giving displacement and velocity) and answers
{completed, requested, distribution, results}."""
import json
import os
import socket
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

GRID, TILE, C2 = 27, 3, 0.25
NODE = socket.gethostname() or "localhost"
wave_ema_ms = None


def clamp(v, lo, hi):
    return max(lo, min(hi, v))


def solve(job):
    ticks = clamp(int(job.get("ticks", 200)), 1, 200)
    mode = job.get("mode", "adaptive")
    adaptive = mode == "adaptive"
    events = job.get("events", [])
    readouts = job.get("readouts") or [[ticks - 1, job.get("x", 13), job.get("y", 13), 0]]
    n = GRID * GRID
    prev, u = [0.0] * n, [0.0] * n
    values = [[0.0, 0.0] for _ in readouts]
    updates = skips = 0
    t0 = time.perf_counter()
    for t in range(ticks):
        for ev in events:
            x, y = round(ev[1]), round(ev[2])
            if round(ev[0]) == t and 0 <= x < GRID and 0 <= y < GRID:
                u[y * GRID + x] += ev[3]
        nxt = [0.0] * n
        for ty in range(0, GRID, TILE):
            for tx in range(0, GRID, TILE):
                if adaptive and all(
                        u[yy * GRID + xx] == 0.0 and prev[yy * GRID + xx] == 0.0
                        for yy in range(max(ty - 1, 0), min(ty + TILE, GRID - 1) + 1)
                        for xx in range(max(tx - 1, 0), min(tx + TILE, GRID - 1) + 1)):
                    skips += 1
                    continue
                updates += TILE * TILE
                for y in range(ty, ty + TILE):
                    for x in range(tx, tx + TILE):
                        i = y * GRID + x
                        lap = (u[i - 1] if x > 0 else 0.0) + (u[i + 1] if x < GRID - 1 else 0.0) \
                            + (u[i - GRID] if y > 0 else 0.0) + (u[i + GRID] if y < GRID - 1 else 0.0) - 4.0 * u[i]
                        nxt[i] = 2.0 * u[i] - prev[i] + C2 * lap
        prev, u = u, nxt
        for k, r in enumerate(readouts):
            if clamp(int(r[0]), 0, ticks - 1) == t:
                i = clamp(int(r[2]), 0, GRID - 1) * GRID + clamp(int(r[1]), 0, GRID - 1)
                values[k] = [u[i], u[i] - prev[i]]
    ms = (time.perf_counter() - t0) * 1000
    return {"kernel_ms": ms, "wall_ms": ms, "updates": updates, "full_updates": n * ticks,
            "group_skips": skips, "values": values, "mode": mode, "ticks": ticks,
            "region": NODE, "engine": "pool-bridge-stand-in", "backend": "r1"}


def read(path):
    try:
        with open(path) as f:
            return f.read()
    except OSError:
        return ""


def hardware():
    threads = os.cpu_count() or 0
    mem = [l.split()[1] for l in read("/proc/meminfo").splitlines() if l.startswith("MemTotal:")]
    info = read("/proc/cpuinfo").splitlines()
    model = next((l.split(":", 1)[1].strip() for l in info
                  if l.split(":")[0].strip() in ("model name", "Hardware", "Model")), "")
    khz = read("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").strip()
    mhz = [float(l.split(":", 1)[1]) for l in info if l.startswith("cpu MHz")]
    ghz = int(khz) / 1e6 if khz else (max(mhz) / 1000 if mhz else 0.0)
    hw = {"total_threads": 0, "total_max_thread_ghz": 0.0, "total_ram_gb": 0.0, "nodes": {}, "unknown_nodes": []}
    if not threads or not mem:
        hw["unknown_nodes"].append(NODE)
        return hw
    ram = int(mem[0]) / 1048576
    hw["nodes"][NODE] = {"threads": threads, "max_ghz": ghz, "ram_gb": ram, "model": model or "unknown CPU"}
    hw.update(total_threads=threads, total_max_thread_ghz=threads * ghz, total_ram_gb=ram)
    return hw


def status():
    workers = os.cpu_count() or 1
    return {"nodes": 1, "workers": workers, "online": {NODE: workers},
            "wave_ema_ms": {NODE: wave_ema_ms} if wave_ema_ms else {}, "offline": {},
            "r1": {"available": True, "role": "stand-in solver on " + NODE}, "hardware": hardware()}


def harmonic(req):
    global wave_ema_ms
    jobs = req.get("jobs", [])
    results = [solve(j) for j in jobs]
    for r in results:
        wave_ema_ms = r["wall_ms"] if wave_ema_ms is None else wave_ema_ms * 0.7 + r["wall_ms"] * 0.3
    return {"completed": len(results), "requested": len(jobs), "mode": req.get("mode", ""),
            "distribution": {NODE: len(results)} if results else {}, "results": results}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/status":
            self.reply(200, status())
        else:
            self.reply(404, {"error": "no such call"})

    def do_POST(self):
        if self.path != "/harmonic":
            return self.reply(404, {"error": "no such call"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            self.reply(200, harmonic(req))
        except (ValueError, TypeError, KeyError, IndexError) as e:
            self.reply(400, {"error": str(e)})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
