#!/usr/bin/env python3
"""Stand-in for the activity site that the Strava tab connects to and uploads workouts to (StravaLink).

The site can't be had, so this small HTTPS server does its part of the calls StravaLink makes, written
from those calls only. Python 3 standard library only; it uses meter_server.py's certificate and Java
truststore in <data> (made on first start), keeps its state in <data>/activity_site.json and the
uploaded files under <data>/activities/.

    python3 stubs/server/activity_site.py --port 8444 --data target/server

Point the app at it with the SharedPreferences setting stravaHost=localhost:8444 and trust the
certificate as for meter_server.py.

Endpoints:
  GET  /oauth/authorize   ?client_id=&redirect_uri=&response_type=code&scope=&state=: the athlete
                          approves at once; redirects (302) to redirect_uri with state and code
  POST /oauth/token       form client_id, client_secret and grant_type=authorization_code&code= (a code
                          is good once, for the client it was given to) or grant_type=refresh_token&
                          refresh_token=: JSON access_token, refresh_token, expires_at and, for a
                          code, the athlete (firstname, lastname)
  POST /api/v3/uploads    Authorization: Bearer ACCESS (scope activity:write); multipart activity_type,
                          name, description, stationary, data_type (tcx, gpx, fit) and file: the file
                          is checked and read; 201 JSON {id, status, error: null}, or 400 with error
                          and status (a file uploaded before is refused as a duplicate)
"""

import argparse
import hashlib
import json
import os
import secrets
import sys
import threading
import time
import urllib.parse
import xml.etree.ElementTree as ET
from http.server import ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from meter_server import Handler, ensure_certificate, parse_multipart, serve  # noqa: E402

TOKEN_SECONDS = 6 * 3600
DATA_TYPES = ("tcx", "gpx", "fit")


def fit_crc(data):
	"""The FIT file CRC-16 over data."""
	table = (0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
		0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400)
	crc = 0
	for byte in data:
		for nibble in (byte & 0xF, byte >> 4):
			tmp = table[crc & 0xF]
			crc = ((crc >> 4) & 0x0FFF) ^ tmp ^ table[nibble]
	return crc


def read_activity(data_type, data):
	"""What an uploaded file holds (points and, for TCX, distance and sport); ValueError when it is no such file."""
	if data_type == "fit":
		if len(data) < 14 or data[8:12] != b".FIT":
			raise ValueError("not a FIT file")
		header = data[0]
		size = int.from_bytes(data[4:8], "little")
		if len(data) != header + size + 2 or fit_crc(data[:-2]) != int.from_bytes(data[-2:], "little"):
			raise ValueError("FIT file is damaged (size or CRC)")
		return {"records": size}
	try:
		root = ET.fromstring(data)
	except ET.ParseError as e:
		raise ValueError("not an XML file: %s" % e)
	local = lambda el: el.tag.rsplit("}", 1)[-1]
	if data_type == "gpx":
		if local(root) != "gpx":
			raise ValueError("not a GPX file")
		return {"points": sum(1 for el in root.iter() if local(el) == "trkpt")}
	if local(root) != "TrainingCenterDatabase":
		raise ValueError("not a TCX file")
	activity = next((el for el in root.iter() if local(el) == "Activity"), None)
	if activity is None:
		raise ValueError("TCX file holds no activity")
	points = [el for el in activity.iter() if local(el) == "Trackpoint"]
	distances = [float(el.text) for p in points for el in p if local(el) == "DistanceMeters" and el.text]
	return {"points": len(points), "sport": activity.get("Sport", ""), "distance": max(distances) if distances else 0.0}


class Site:
	"""Clients' codes, tokens, athletes and uploads, written to <data>/activity_site.json after every change."""

	def __init__(self, data_dir, athlete):
		self.path = os.path.join(data_dir, "activity_site.json")
		self.files = os.path.join(data_dir, "activities")
		os.makedirs(self.files, exist_ok=True)
		self.lock = threading.RLock()
		self.state = {"codes": {}, "tokens": {}, "refresh": {}, "uploads": [], "athlete": athlete}
		if os.path.exists(self.path):
			with open(self.path, encoding="utf-8") as f:
				self.state.update(json.load(f))

	def save(self):
		tmp = self.path + ".tmp"
		with open(tmp, "w", encoding="utf-8") as f:
			json.dump(self.state, f, indent=1)
		os.replace(tmp, self.path)

	def grant(self, client_id, scope):
		"""New access and refresh tokens for the client."""
		access, refresh = secrets.token_hex(20), secrets.token_hex(20)
		expires_at = int(time.time()) + TOKEN_SECONDS
		self.state["tokens"][access] = {"client_id": client_id, "scope": scope, "expires_at": expires_at}
		self.state["refresh"][refresh] = {"client_id": client_id, "scope": scope}
		self.save()
		return {"access_token": access, "refresh_token": refresh, "expires_at": expires_at}


class SiteHandler(Handler):
	server_version = "ActivitySiteStandIn/1"

	@property
	def site(self):
		return self.server.site

	def dispatch(self, method, body):
		url = urllib.parse.urlsplit(self.path)
		query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
		path = url.path.rstrip("/")
		try:
			with self.site.lock:
				if path == "/oauth/authorize" and method == "GET":
					self.authorize(query)
				elif path == "/oauth/token" and method == "POST":
					self.token(dict(urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True)))
				elif path == "/api/v3/uploads" and method == "POST":
					self.upload(body)
				else:
					self.reply_json({"error": "not found", "status": "Not Found"}, 404)
		except (ValueError, KeyError, TypeError) as e:
			self.reply_json({"error": str(e), "status": "Bad Request"}, 400)

	def authorize(self, query):
		redirect = query["redirect_uri"]
		if query.get("response_type") != "code" or not query.get("client_id"):
			raise ValueError("response_type=code and client_id are needed")
		code = secrets.token_hex(16)
		self.site.state["codes"][code] = {"client_id": query["client_id"], "scope": query.get("scope", ""),
			"expires_at": int(time.time()) + 600}
		self.site.save()
		params = {"state": query.get("state", ""), "code": code}
		target = redirect + ("&" if "?" in redirect else "?") + urllib.parse.urlencode(params)
		self.send_response(302)
		self.send_header("Location", target)
		self.send_header("Content-Length", "0")
		self.end_headers()
		self.log_request(302, 0)

	def token(self, form):
		client_id = form.get("client_id", "")
		if not client_id or not form.get("client_secret"):
			return self.reply_json({"error": "client_id and client_secret are needed", "status": "Unauthorized"}, 401)
		if form.get("grant_type") == "authorization_code":
			grant = self.site.state["codes"].pop(form.get("code", ""), None)
			if grant is None or grant["client_id"] != client_id or grant["expires_at"] < time.time():
				self.site.save()
				return self.reply_json({"error": "code invalid", "status": "Bad Request"}, 400)
			reply = self.site.grant(client_id, grant["scope"])
			first, _, last = self.site.state["athlete"].partition(" ")
			reply["athlete"] = {"firstname": first, "lastname": last}
			return self.reply_json(reply)
		if form.get("grant_type") == "refresh_token":
			grant = self.site.state["refresh"].pop(form.get("refresh_token", ""), None)
			if grant is None or grant["client_id"] != client_id:
				self.site.save()
				return self.reply_json({"error": "refresh_token invalid", "status": "Bad Request"}, 400)
			return self.reply_json(self.site.grant(client_id, grant["scope"]))
		raise ValueError("grant_type must be authorization_code or refresh_token")

	def bearer(self):
		"""The access token's grant when it is valid and may write activities, else None."""
		auth = self.headers.get("Authorization") or ""
		grant = self.site.state["tokens"].get(auth[7:].strip() if auth.lower().startswith("bearer ") else "")
		if grant is None or grant["expires_at"] < time.time() or "activity:write" not in grant["scope"].split(","):
			return None
		return grant

	def upload(self, body):
		grant = self.bearer()
		if grant is None:
			return self.reply_json({"error": "access token invalid, expired or without activity:write",
				"status": "Unauthorized"}, 401)
		fields = parse_multipart(body, self.headers.get("Content-Type"))
		filename, data = fields["file"]
		data_type = fields["data_type"][1].decode("utf-8").lower() if "data_type" in fields else ""
		if data_type not in DATA_TYPES:
			raise ValueError("data_type must be one of %s" % ", ".join(DATA_TYPES))
		uploads = self.site.state["uploads"]
		digest = hashlib.sha256(data).hexdigest()
		entry = {"id": len(uploads) + 1, "client_id": grant["client_id"], "filename": filename or "",
			"data_type": data_type, "sha256": digest}
		for name in ("activity_type", "name", "description", "stationary"):
			if name in fields:
				entry[name] = fields[name][1].decode("utf-8")
		earlier = next((u for u in uploads if u["sha256"] == digest and u["error"] is None), None)
		try:
			if earlier is not None:
				raise ValueError("%s duplicate of upload %d" % (filename, earlier["id"]))
			entry["activity"] = read_activity(data_type, data)
			entry["status"], entry["error"] = "Your activity is ready.", None
			with open(os.path.join(self.site.files, "%d.%s" % (entry["id"], data_type)), "wb") as f:
				f.write(data)
		except ValueError as e:
			entry["status"], entry["error"] = "Bad Request", str(e)
		uploads.append(entry)
		self.site.save()
		self.reply_json({k: entry[k] for k in ("id", "status", "error")}, 201 if entry["error"] is None else 400)


def main():
	parser = argparse.ArgumentParser(description="Stand-in for the activity site (StravaLink)")
	parser.add_argument("--port", type=int, default=8444)
	parser.add_argument("--data", default="target/server", help="directory for state, files and certificate")
	parser.add_argument("--bind", default="127.0.0.1")
	parser.add_argument("--athlete", default="Test Athlete", help="first and last name of the athlete who approves")
	args = parser.parse_args()
	os.makedirs(args.data, exist_ok=True)
	cert, key = ensure_certificate(args.data)
	server = ThreadingHTTPServer((args.bind, args.port), SiteHandler)
	server.site = Site(args.data, args.athlete)
	serve(server, cert, key, args.port)


if __name__ == "__main__":
	main()
