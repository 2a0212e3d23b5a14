#!/usr/bin/env python3
"""Stand-in for the Wolfram|Alpha v2 query API, for running the app on this machine.

Answers GET /v2/query?input=derivative+<function>&output=JSON&appid=... with the JSON shape the app
reads (queryresult, pods, title "Derivative", subpods, plaintext), the derivative computed by sympy.
Usage: python3 stubs/wolfram_api.py PORT
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

import sympy
from sympy.parsing.sympy_parser import convert_xor, implicit_multiplication, parse_expr, standard_transformations

x = sympy.Symbol("x")
NAMES = {"x": x, "e": sympy.E, "pi": sympy.pi, "ln": sympy.log, "sqrt": sympy.sqrt}


def plain(expr):
    return str(expr).replace("**", "^").replace("*", " ")


def query(text):
    if not text.startswith("derivative "):
        return {"success": False, "numpods": 0}
    function = text[len("derivative "):]
    try:
        f = parse_expr(function, local_dict=NAMES,
                       transformations=standard_transformations + (implicit_multiplication, convert_xor))
    except Exception:
        return {"success": False, "numpods": 0}
    pods = [{"title": "Input", "subpods": [{"plaintext": "d/dx(%s)" % plain(f)}]},
            {"title": "Derivative", "subpods": [{"plaintext": "d/dx(%s) = %s" % (plain(f), plain(sympy.diff(f, x)))}]}]
    return {"success": True, "numpods": len(pods), "pods": pods}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/v2/query":
            self.send_error(404)
            return
        body = json.dumps({"queryresult": query(parse_qs(url.query).get("input", [""])[0])}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
