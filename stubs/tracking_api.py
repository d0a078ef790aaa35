#!/usr/bin/env python3
"""Stand-in for the tracking API (https://tracker.example/api), which can't be reached from here.

It takes the two calls the uploader makes, under any base path, keeps what it received in memory
and prints it:
  POST .../tracking/pings   {"pings": [...]}   each ping needs vehicleId, driverId, lat, lng, timestamp
  POST .../tracking/netlog  {"events": [...]}
A body it cannot read answers 400. Run: python3 stubs/tracking_api.py 8099  (binds 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

pings, events = [], []


def valid_ping(p):
    return (isinstance(p, dict) and all(isinstance(p.get(k), str) and p[k] for k in ("vehicleId", "driverId", "timestamp"))
            and all(isinstance(p.get(k), (int, float)) for k in ("lat", "lng")))


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        if self.path.endswith("/tracking/pings"):
            got = body.get("pings") if isinstance(body, dict) else None
            if not isinstance(got, list) or not all(valid_ping(p) for p in got):
                print(f"pings: refused a batch of {len(got) if isinstance(got, list) else 0}: a ping lacks a field")
                return self.answer(400, {"error": "each ping needs vehicleId, driverId, lat, lng and timestamp"})
            for p in got:
                print(f"ping {p['vehicleId']}/{p['driverId']} trip={p.get('tripId')} at {p['timestamp']}: "
                      f"{p['lat']},{p['lng']} speed={p.get('speedKph')} source={p.get('source')}")
            pings.extend(got)
            return self.answer(200, {"accepted": len(got), "kept": len(pings)})
        if self.path.endswith("/tracking/netlog"):
            got = body.get("events") if isinstance(body, dict) else None
            if not isinstance(got, list) or not all(isinstance(e, dict) for e in got):
                return self.answer(400, {"error": "events must be a list of objects"})
            bearer = (self.headers.get("Authorization") or "").startswith("Bearer ")
            for e in got:
                print(f"event {e.get('kind')} (bearer token: {'yes' if bearer else 'no'}): {e.get('error', '')}")
            events.extend(got)
            return self.answer(200, {"accepted": len(got), "kept": len(events)})
        self.answer(404, {"error": f"no such call: {self.path}"})

    def log_message(self, fmt, *args):
        print(f"{self.command} {self.path} -> {args[1] if len(args) > 1 else ''}", flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print(f"tracking API stand-in on http://127.0.0.1:{port}/api", flush=True)
    sys.stdout.reconfigure(line_buffering=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
