#!/usr/bin/env python3
"""Stand-in for the app's web server (the host that AppUtils.serverHost() names).

The real server can't be had, so this small HTTPS server does the same jobs for the calls the app
makes, written from the app's callers (FriendsRequest, FriendsManager, FriendsInvitationFetch,
UploadFile, Product, AppConfig, OldNewsActivity, UpgradeFragment, DownloadTask, WeatherManager,
ImageCache). Python 3.11 standard library only; state is kept in <data>/state.json and uploaded
files under <data>/files/.

    python3 stubs/server/meter_server.py --port 8443 --data target/server

On first start it makes a self-signed certificate for localhost (<data>/server.crt, openssl) and a
Java truststore beside it (<data>/truststore.jks, keytool, password "changeit"). Point the app at it
with the SharedPreferences setting serverHost=localhost:8443 and start the JVM with
-Djavax.net.ssl.trustStore=<data>/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit.

Endpoints:
  POST /api/friends/            friends API, one JSON command per request ("cmd"), Bearer token
  GET  /api/friends/picture/ID  a user's profile picture (pictureURL in usersData)
  POST /invitation/             form code=...: who sent that invitation code
  GET  /invite/CODE             plain page for an invitation link
  POST /upload-email/           multipart upload of an email the app sends; kept in the outbox
  GET  /upload-email/           JSON list of the outbox (to, subject, body), for tests
  POST /upload-data/            multipart upload of an exported file; then served at GET /NAME
  POST /upload-support/         multipart upload of applog/logcat/Meter.db for support
  GET  /upload-data/, /upload-support/   JSON list of the stored uploads
  GET  /download-support/       ?file=NAME&app-instance-id=ID: the newest support upload of that
                                device under that name (application/octet-stream)
  GET  /register-3/             registration query; kept per app instance
  POST /stats/                  form of usage stats; kept per app instance
  GET  /products/               ?system=android&app=NAME: the product catalogue (no purchases)
  POST /app-config/             form of stats; replies the app config JSON
  POST /news-1/                 JSON of stats; replies the news page (HTML)
  POST /upgrade/                JSON of stats; replies the upgrade page (HTML) listing products
  GET  /weather/                ?lat=&lon=&tz=: newest observation within 50 km, sun times computed
  POST /weather/                JSON observation {lat, lon, temperature, ...} fed in by a test
"""

import argparse
import base64
import datetime
import hashlib
import hmac
import html
import json
import math
import os
import re
import secrets
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Friends API error codes (FriendsRequest.FriendsResponse.ErrorCode).
UNAUTHORIZED, NO_USER_ID, CANNOT_CREATE_INVITATION, CANNOT_FIND_INVITATION, ALREADY_FRIEND = 1, 4, 6, 8, 9
RUNS_LIMIT = 5
RUNS_KEPT_PER_USER = 20
TOKEN_DAYS = 30
MULTIPART_BOUNDARY_RE = re.compile(r'boundary="?([^";]+)"?')

DEFAULT_PRODUCTS = [
	{"productIDSuffix": "ticket.elite_android", "trialDays": 0, "testPriceString": "$9.99",
		"names": {"en": "Elite"}, "descriptions": {"en": "All Elite features for one year."}},
	{"productIDSuffix": "ticket.elite_android_trial", "trialDays": 7, "testPriceString": "$9.99",
		"names": {"en": "Elite (trial)"}, "descriptions": {"en": "All Elite features, free for the first week."}},
]
PRODUCT_FIELDS = ("productIDSuffix", "names", "descriptions", "trialDays", "testPriceString", "voice")

DEFAULT_NEWS = [
	{"newsID": 1, "title": {"en": "Welcome"},
		"html": {"en": "<p>Thanks for using the app. Record a workout, then share it with your friends.</p>"}},
]

DEFAULT_CONFIG = {"friendsUIEnabled": True, "friendsConnectPrompt": False, "setup": {"setupEnabled": True},
	"news": {"launchNewsEnabled": False, "doneNewsEnabled": False}}


def utc_now():
	return datetime.datetime.now(datetime.timezone.utc)


def utc_sql(dt):
	"""The app's UTC text (SqlStatement.formatUtcDate): yyyy-MM-dd HH:mm:ss.SSS."""
	return dt.strftime("%Y-%m-%d %H:%M:%S.") + "%03d" % (dt.microsecond // 1000)


def iso(dt):
	return dt.strftime("%Y-%m-%dT%H:%M:%SZ")


def b64url(data):
	return base64.urlsafe_b64encode(data).rstrip(b"=").decode("ascii")


def b64url_decode(text):
	return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def jwt_payload(token):
	"""The payload of a JWT, unverified; None when it isn't one."""
	parts = token.split(".")
	if len(parts) < 2:
		return None
	try:
		payload = json.loads(b64url_decode(parts[1]))
	except (ValueError, UnicodeDecodeError):
		return None
	return payload if isinstance(payload, dict) else None


def sun_times(lat, lon, day):
	"""Sunrise and sunset (UTC datetimes) for the date, NOAA's approximation; None at polar day/night."""
	n = day.timetuple().tm_yday
	gamma = 2 * math.pi / 365 * (n - 1)
	eqtime = 229.18 * (0.000075 + 0.001868 * math.cos(gamma) - 0.032077 * math.sin(gamma)
		- 0.014615 * math.cos(2 * gamma) - 0.040849 * math.sin(2 * gamma))
	decl = (0.006918 - 0.399912 * math.cos(gamma) + 0.070257 * math.sin(gamma) - 0.006758 * math.cos(2 * gamma)
		+ 0.000907 * math.sin(2 * gamma) - 0.002697 * math.cos(3 * gamma) + 0.00148 * math.sin(3 * gamma))
	phi = math.radians(lat)
	cos_ha = math.cos(math.radians(90.833)) / (math.cos(phi) * math.cos(decl)) - math.tan(phi) * math.tan(decl)
	if cos_ha < -1 or cos_ha > 1:
		return None, None
	ha = math.degrees(math.acos(cos_ha))
	midnight = datetime.datetime(day.year, day.month, day.day, tzinfo=datetime.timezone.utc)
	rise = midnight + datetime.timedelta(minutes=720 - 4 * (lon + ha) - eqtime)
	sets = midnight + datetime.timedelta(minutes=720 - 4 * (lon - ha) - eqtime)
	return rise, sets


def distance_km(lat1, lon1, lat2, lon2):
	p1, p2 = math.radians(lat1), math.radians(lat2)
	a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
	return 12742 * math.asin(math.sqrt(min(1.0, a)))


def parse_multipart(body, content_type):
	"""Fields of a multipart/form-data body: name -> (filename or None, bytes)."""
	match = MULTIPART_BOUNDARY_RE.search(content_type or "")
	fields = {}
	if not match:
		return fields
	delimiter = b"--" + match.group(1).encode("latin-1")
	for part in body.split(delimiter)[1:]:
		if part.startswith(b"--"):
			break
		part = part[2:] if part.startswith(b"\r\n") else part
		head, _, value = part.partition(b"\r\n\r\n")
		if value.endswith(b"\r\n"):
			value = value[:-2]
		disposition = ""
		for line in head.decode("utf-8", "replace").split("\r\n"):
			if line.lower().startswith("content-disposition:"):
				disposition = line
		name = re.search(r'\bname="([^"]*)"', disposition)
		filename = re.search(r'\bfilename="([^"]*)"', disposition)
		if name:
			fields[name.group(1)] = (filename.group(1) if filename else None, value)
	return fields


def parse_email(text):
	"""The app's email file (EmailUpdates.sendEmail): To and Subject lines, a blank line, the body."""
	head, _, body = text.partition("\n\n")
	headers = {}
	for line in head.split("\n"):
		key, sep, value = line.partition(":")
		if sep:
			headers[key.strip().lower()] = value.strip()
	return {"to": headers.get("to", ""), "subject": headers.get("subject", ""), "body": body.rstrip("\n")}


class Store:
	"""All server state, kept in memory and written to <data>/state.json after every change."""

	def __init__(self, data_dir):
		self.data_dir = data_dir
		self.path = os.path.join(data_dir, "state.json")
		self.lock = threading.RLock()
		self.state = {}
		if os.path.exists(self.path):
			with open(self.path, encoding="utf-8") as f:
				self.state = json.load(f)
		defaults = {"secret": secrets.token_hex(32), "users": {}, "runs": {}, "invitations": {}, "uploads": [],
			"registrations": {}, "stats": {}, "weather": [], "products": DEFAULT_PRODUCTS, "news": DEFAULT_NEWS,
			"config": DEFAULT_CONFIG, "nextUpload": 1}
		for key, value in defaults.items():
			self.state.setdefault(key, json.loads(json.dumps(value)))
		self.save()

	def save(self):
		with self.lock:
			tmp = self.path + ".tmp"
			with open(tmp, "w", encoding="utf-8") as f:
				json.dump(self.state, f, indent=1)
			os.replace(tmp, self.path)

	# ----- identity tokens -----

	def make_token(self, user_id, user):
		now = int(time.time())
		header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
		payload = b64url(json.dumps({"iss": "meter-server", "sub": user_id, "email": user.get("email", ""),
			"name": user.get("name", ""), "iat": now, "exp": now + TOKEN_DAYS * 86400}).encode())
		signature = hmac.new(self.state["secret"].encode(), f"{header}.{payload}".encode(), hashlib.sha256).digest()
		return f"{header}.{payload}.{b64url(signature)}"

	def check_token(self, token):
		"""The user id that a token from make_token names, or None when it is forged or expired."""
		parts = token.split(".")
		if len(parts) != 3:
			return None
		expected = hmac.new(self.state["secret"].encode(), f"{parts[0]}.{parts[1]}".encode(), hashlib.sha256).digest()
		try:
			if not hmac.compare_digest(expected, b64url_decode(parts[2])):
				return None
		except ValueError:
			return None
		payload = jwt_payload(token)
		if not payload or payload.get("exp", 0) < time.time():
			return None
		return payload.get("sub")


class FriendsApi:
	"""The friends commands of FriendsRequest; each returns the reply JSON (HTTP 200) or None for 401."""

	def __init__(self, store, base_url):
		self.store = store
		self.state = store.state
		self.base_url = base_url

	@staticmethod
	def error(code, message, data=None):
		reply = {"error": {"code": code, "message": message}}
		if data is not None:
			reply["data"] = data
		return reply

	def handle(self, request, token):
		cmd = request.get("cmd", "")
		if cmd == "signIn":
			return self.sign_in(request, token)
		user_id = self.store.check_token(token)
		if user_id is None:
			return None
		user = self.state["users"].get(user_id)
		if user is None:
			return self.error(NO_USER_ID, "No such user")
		user["lang"] = request.get("lang", user.get("lang", "en"))
		user["device"] = {k: request[k] for k in ("deviceRunUUID", "appInstanceIDEncoded", "deviceRunID", "runState",
			"speakComments") if k in request}
		method = getattr(self, "cmd_" + cmd, None)
		if method is None:
			return self.error(0, "Unknown command %s" % cmd)
		return method(user_id, user, request)

	def sign_in(self, request, token):
		payload = jwt_payload(token or "")
		if not payload or not payload.get("sub") or not payload.get("email"):
			return self.error(UNAUTHORIZED, "The sign-in token is not valid")
		verified = payload.get("email_verified")
		if not (verified is True or str(verified).lower() == "true"):
			return self.error(UNAUTHORIZED, "The email address is not verified")
		if "exp" in payload and payload["exp"] < time.time():
			return self.error(UNAUTHORIZED, "The sign-in token has expired")
		account = "%s|%s" % (payload.get("iss", ""), payload["sub"])
		users = self.state["users"]
		user_id = next((uid for uid, u in users.items() if u.get("account") == account), None)
		if user_id is None:
			user_id = secrets.token_hex(8)
			users[user_id] = {"account": account, "email": payload["email"], "name": payload.get("name", ""),
				"friends": [], "deviceTokens": [], "notifications": [], "created": utc_sql(utc_now())}
		user = users[user_id]
		if request.get("name"):
			user["name"] = request["name"]
		user["email"] = payload["email"]
		self.add_device_token(user, request.get("deviceToken"))
		self.store.save()
		return {"data": {"identityToken": self.store.make_token(user_id, user), "userID": user_id,
			"name": user.get("name", ""), "email": user["email"]}}

	@staticmethod
	def add_device_token(user, token):
		if token and token not in user["deviceTokens"]:
			user["deviceTokens"].append(token)

	def cmd_signOut(self, user_id, user, request):
		gone = set(request.get("pastDeviceTokenArray", []))
		user["deviceTokens"] = [t for t in user["deviceTokens"] if t not in gone]
		self.store.save()
		return {"data": {}}

	def cmd_updateDeviceToken(self, user_id, user, request):
		gone = set(request.get("pastDeviceTokenArray", [])) - {request.get("deviceToken")}
		user["deviceTokens"] = [t for t in user["deviceTokens"] if t not in gone]
		self.add_device_token(user, request.get("deviceToken"))
		user["channelType"] = request.get("channelType")
		self.store.save()
		return {"data": {}}

	def cmd_updateUser(self, user_id, user, request):
		if isinstance(request.get("name"), str) and request["name"]:
			user["name"] = request["name"]
		self.store.save()
		return {"data": self.profile(user_id, user_id)}

	def cmd_updatePicture(self, user_id, user, request):
		path = os.path.join(self.store.data_dir, "pictures", user_id)
		if request.get("pictureData") and request.get("mimeType"):
			os.makedirs(os.path.dirname(path), exist_ok=True)
			with open(path, "wb") as f:
				f.write(b64url_decode(request["pictureData"]))
			user["pictureMimeType"] = request["mimeType"]
			user["pictureVersion"] = user.get("pictureVersion", 0) + 1
		else:
			if os.path.exists(path):
				os.remove(path)
			user.pop("pictureMimeType", None)
		self.store.save()
		return {"data": self.profile(user_id, user_id)}

	def cmd_deleteUser(self, user_id, user, request):
		for other in self.state["users"].values():
			if user_id in other.get("friends", []):
				other["friends"].remove(user_id)
		self.state["runs"].pop(user_id, None)
		self.state["invitations"] = {c: u for c, u in self.state["invitations"].items() if u != user_id}
		path = os.path.join(self.store.data_dir, "pictures", user_id)
		if os.path.exists(path):
			os.remove(path)
		del self.state["users"][user_id]
		self.store.save()
		return {"data": {}}

	def cmd_getInvitation(self, user_id, user, request):
		code = user.get("invitationCode")
		if request.get("reset") or not code:
			if code:
				self.state["invitations"].pop(code, None)
			code = secrets.token_urlsafe(9)
			self.state["invitations"][code] = user_id
			user["invitationCode"] = code
			self.store.save()
		return {"data": {"invitationCode": code, "invitationURL": "%s/invite/%s" % (self.base_url, code)}}

	def cmd_acceptInvitation(self, user_id, user, request):
		inviter_id = self.state["invitations"].get(request.get("invitationCode") or "")
		inviter = self.state["users"].get(inviter_id) if inviter_id else None
		if inviter is None or inviter_id == user_id:
			return self.error(CANNOT_FIND_INVITATION, "Cannot find the invitation")
		data = {"userID": inviter_id, "name": inviter.get("name", ""), "email": inviter.get("email", "")}
		if inviter_id in user["friends"]:
			return self.error(ALREADY_FRIEND, "Already friends", data)
		user["friends"].append(inviter_id)
		inviter["friends"].append(user_id)
		self.store.save()
		return {"data": data}

	def cmd_removeFriendship(self, user_id, user, request):
		friend_id = request.get("friendUserID")
		friend = self.state["users"].get(friend_id)
		if friend_id in user["friends"]:
			user["friends"].remove(friend_id)
		if friend is not None and user_id in friend["friends"]:
			friend["friends"].remove(user_id)
		self.store.save()
		return {"data": {}}

	@staticmethod
	def run_key(uuid, instance, run_id):
		"""runUUID, or the encoded app instance id plus the run id (ServerRun.buildRunJson)."""
		return "uuid:" + uuid if uuid else "id:%s:%s" % (instance, run_id)

	def request_run_key(self, request):
		return self.run_key(request.get("runUUID"), request.get("runAppInstanceIDEncoded"), request.get("runID"))

	def notify(self, target_ids, request, sender_id):
		"""Pushes have no channel here: the message is kept as the user's pending notification."""
		if not request.get("notifyKind"):
			return
		for target_id in target_ids:
			target = self.state["users"].get(target_id)
			if target is not None and target_id != sender_id:
				target.setdefault("notifications", []).append({"kind": request["notifyKind"],
					"message": request.get("notifyMessage", ""), "from": sender_id, "timestamp": utc_sql(utc_now()),
					"deviceTokens": list(target.get("deviceTokens", []))})
				del target["notifications"][:-50]

	def cmd_shareRuns(self, user_id, user, request):
		runs = self.state["runs"].setdefault(user_id, {})
		now = utc_sql(utc_now())
		for run in request.get("runArray", []):
			if not isinstance(run, dict):
				continue
			key = self.run_key(run.get("runUUID"), run.get("appInstanceIDEncoded"), run.get("runID"))
			old = runs.get(key, {})
			stored = dict(run)
			stored["userID"] = user_id
			stored["timestamp"] = now
			# The server's comments win; the device's copy restores them after a stop-sharing.
			stored["commentsArray"] = old.get("commentsArray") or run.get("commentsArray") or []
			if request.get("badge"):
				stored["badgeTimestamp"] = now
			elif "badgeTimestamp" in old:
				stored["badgeTimestamp"] = old["badgeTimestamp"]
			runs[key] = stored
		for key in sorted(runs, key=lambda k: runs[k]["timestamp"])[:-RUNS_KEPT_PER_USER]:
			del runs[key]
		self.notify(user["friends"], request, user_id)
		self.store.save()
		return {"data": {"count": len(request.get("runArray", []))}}

	def cmd_stopSharingRun(self, user_id, user, request):
		removed = self.state["runs"].get(user_id, {}).pop(self.request_run_key(request), None)
		self.store.save()
		return {"data": {"removed": removed is not None}}

	def cmd_stopSharingAllRuns(self, user_id, user, request):
		self.state["runs"].pop(user_id, None)
		self.store.save()
		return {"data": {}}

	def find_run(self, user_id, request):
		owner_id = request.get("runUserID")
		if owner_id != user_id and owner_id not in self.state["users"].get(user_id, {}).get("friends", []):
			return None
		return self.state["runs"].get(owner_id, {}).get(self.request_run_key(request))

	def cmd_addCommentRun(self, user_id, user, request):
		run = self.find_run(user_id, request)
		if run is None:
			return self.error(0, "Cannot find the workout")
		run["timestamp"] = utc_sql(utc_now())
		run["commentsArray"].append({"userID": user_id, "userEmail": user.get("email", ""),
			"userName": user.get("name", ""), "timestamp": run["timestamp"], "comment": request.get("comment", "")})
		self.notify([request.get("runUserID")], request, user_id)
		self.store.save()
		return {"data": {"commentsHash": self.comments_hash(run)}}

	def cmd_deleteCommentRun(self, user_id, user, request):
		run = self.find_run(user_id, request)
		if run is None:
			return self.error(0, "Cannot find the workout")
		owner = request.get("runUserID") == user_id
		run["commentsArray"] = [c for c in run["commentsArray"]
			if not (c.get("timestamp") == request.get("timestamp") and (owner or c.get("userID") == user_id))]
		run["timestamp"] = utc_sql(utc_now())
		self.store.save()
		return {"data": {"commentsHash": self.comments_hash(run)}}

	@staticmethod
	def comments_hash(run):
		return hashlib.sha1(json.dumps(run.get("commentsArray", []), sort_keys=True).encode()).hexdigest()

	def profile(self, user_id, viewer_id):
		user = self.state["users"][user_id]
		result = {"email": user.get("email", ""), "name": user.get("name", ""), "isMe": user_id == viewer_id}
		if user.get("pictureMimeType"):
			result["pictureURL"] = "%s/api/friends/picture/%s?v=%d" % (self.base_url, user_id, user.get("pictureVersion", 0))
		return result

	def run_array(self, owner_id):
		runs = sorted(self.state["runs"].get(owner_id, {}).values(), key=lambda r: r["timestamp"], reverse=True)
		result = []
		for run in runs:
			out = dict(run)
			out["commentsHash"] = self.comments_hash(run)
			result.append(out)
		return result

	def cmd_listFriends(self, user_id, user, request):
		"""The signed-in user's friends and their runs, or (with userID) that friend's friends."""
		subject_id = request.get("userID") or user_id
		if subject_id != user_id and subject_id not in user["friends"]:
			return self.error(0, "Not a friend")
		subject = self.state["users"][subject_id]
		members = [subject_id] + [f for f in subject["friends"] if f in self.state["users"]]
		visible = set([user_id] + user["friends"])
		users_data = {m: self.profile(m, user_id) for m in members}
		friends_array = [{"userID": m, "runArray": self.run_array(m) if m in visible else []} for m in members]
		return {"data": {"userID": user_id, "usersData": users_data, "friendsArray": friends_array,
			"runsLimit": RUNS_LIMIT}}


class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"
	server_version = "MeterStandIn/1"

	def log_message(self, fmt, *args):
		sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

	def log_request(self, code="-", size="-"):
		# send_response logs without a size; reply logs once with it.
		if size != "-":
			sys.stderr.write("%s %s %s %s %s\n" % (self.log_date_time_string(), self.command, self.path, code, size))

	@property
	def store(self):
		return self.server.store

	def base_url(self):
		return "https://%s" % (self.headers.get("Host") or "localhost:%d" % self.server.server_port)

	def read_body(self):
		if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
			data = b""
			while True:
				size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
				if size == 0:
					while self.rfile.readline() not in (b"\r\n", b"\n", b""):
						pass
					return data
				data += self.rfile.read(size)
				self.rfile.readline()
		length = int(self.headers.get("Content-Length") or 0)
		return self.rfile.read(length) if length > 0 else b""

	def reply(self, status, body, content_type):
		if isinstance(body, str):
			body = body.encode("utf-8")
		self.send_response(status)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		if self.command != "HEAD":
			self.wfile.write(body)
		self.log_request(status, len(body))

	def reply_json(self, obj, status=200):
		self.reply(status, json.dumps(obj), "application/json; charset=utf-8")

	def reply_text(self, text, status=200):
		self.reply(status, text, "text/plain; charset=utf-8")

	def reply_html(self, title, body_html):
		page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
			"content=\"width=device-width, initial-scale=1\"><title>%s</title></head><body>%s"
			"<p><a href=\"appCmdDismiss\">Close</a></p><script>var lantezaWebPageLoaded = 1;</script></body></html>"
			% (html.escape(title), body_html))
		self.reply(200, page, "text/html; charset=utf-8")

	def do_GET(self):
		self.dispatch("GET", b"")

	def do_POST(self):
		self.dispatch("POST", self.read_body())

	def dispatch(self, method, body):
		url = urllib.parse.urlsplit(self.path)
		query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
		path = url.path if url.path.endswith("/") or url.path.count("/") > 1 else url.path + "/"
		first = path.strip("/").split("/")[0]
		routes = {"api": self.friends, "invitation": self.invitation, "invite": self.invite_page,
			"upload-email": self.upload, "upload-data": self.upload, "upload-support": self.upload,
			"download-support": self.download_support, "register-3": self.register, "stats": self.stats,
			"products": self.products, "app-config": self.app_config, "news-1": self.news, "upgrade": self.upgrade,
			"weather": self.weather}
		try:
			with self.store.lock:
				if first in routes:
					routes[first](method, path, query, body)
				elif method == "GET":
					self.uploaded_file(url.path.strip("/"))
				else:
					self.reply_text("Not Found", 404)
		except (ValueError, KeyError, TypeError) as e:
			self.reply_text("Bad Request: %s" % e, 400)
		except Exception as e:
			self.reply_text("Internal Server Error: %s" % e, 500)

	# ----- friends -----

	def friends(self, method, path, query, body):
		if path.startswith("/api/friends/picture/") and method == "GET":
			user_id = path.split("/")[4]
			user = self.store.state["users"].get(user_id)
			picture = os.path.join(self.store.data_dir, "pictures", user_id)
			if user is None or not user.get("pictureMimeType") or not os.path.exists(picture):
				return self.reply_text("Not Found", 404)
			with open(picture, "rb") as f:
				return self.reply(200, f.read(), user["pictureMimeType"])
		if path != "/api/friends/" or method != "POST":
			return self.reply_text("Not Found", 404)
		auth = self.headers.get("Authorization") or ""
		token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
		request = json.loads(body.decode("utf-8") or "{}")
		reply = FriendsApi(self.store, self.base_url()).handle(request, token)
		if reply is None:
			return self.reply_json({"error": {"code": UNAUTHORIZED, "message": "Unauthorized"}}, 401)
		self.reply_json(reply)

	def invitation(self, method, path, query, body):
		form = dict(urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True))
		state = self.store.state
		inviter_id = state["invitations"].get(form.get("code", query.get("code", "")))
		inviter = state["users"].get(inviter_id) if inviter_id else None
		if inviter is None:
			return self.reply_json({"error": "Cannot find the invitation"}, 404)
		pic = ""
		if inviter.get("pictureMimeType"):
			pic = "%s/api/friends/picture/%s?v=%d" % (self.base_url(), inviter_id, inviter.get("pictureVersion", 0))
		self.reply_json({"email": inviter.get("email", ""), "name": inviter.get("name", ""), "picURL": pic,
			"lang": inviter.get("lang", "en")})

	def invite_page(self, method, path, query, body):
		code = path.strip("/").split("/")[-1]
		inviter = self.store.state["users"].get(self.store.state["invitations"].get(code, ""))
		if inviter is None:
			return self.reply_html("Invitation", "<p>This invitation is no longer valid.</p>")
		self.reply_html("Invitation", "<p>%s invites you to be friends. Open the app and accept the invitation "
			"code <b>%s</b>.</p>" % (html.escape(inviter.get("name") or inviter.get("email", "")), html.escape(code)))

	# ----- uploads and downloads -----

	def upload(self, method, path, query, body):
		kind = path.strip("/")
		state = self.store.state
		if method == "GET":
			listed = [u for u in state["uploads"] if u["kind"] == kind and
				(not query.get("app-instance-id") or u["instance"] == query["app-instance-id"])]
			return self.reply_json(listed)
		fields = parse_multipart(body, self.headers.get("Content-Type"))
		if "upload-file" not in fields:
			return self.reply_text("No upload-file in the request")
		filename = os.path.basename(fields["upload-file"][0] or "upload.bin") or "upload.bin"
		data = fields["upload-file"][1]
		instance = (fields.get("app-instance-id") or (None, query.get("app-instance-id", "").encode()))[1].decode()
		number = state["nextUpload"]
		state["nextUpload"] = number + 1
		stored = os.path.join(self.store.data_dir, "files", kind, "%d-%s" % (number, filename))
		os.makedirs(os.path.dirname(stored), exist_ok=True)
		with open(stored, "wb") as f:
			f.write(data)
		entry = {"id": number, "kind": kind, "filename": filename, "instance": instance, "size": len(data),
			"product": query.get("product", ""), "lang": query.get("lang", ""), "time": utc_sql(utc_now()),
			"path": stored}
		if kind == "upload-email":
			entry.update(parse_email(data.decode("utf-8", "replace")))
		else:
			entry["url"] = "%s/%s" % (self.base_url(), urllib.parse.quote(filename))
		state["uploads"].append(entry)
		self.store.save()
		self.reply_text("OK")

	def latest_upload(self, kinds, filename, instance=None):
		for entry in reversed(self.store.state["uploads"]):
			if entry["kind"] in kinds and entry["filename"] == filename and (instance is None or entry["instance"] == instance):
				if os.path.exists(entry["path"]):
					return entry
		return None

	def download_support(self, method, path, query, body):
		name = query.get("file", "")
		entry = self.latest_upload(("upload-support",), name, query.get("app-instance-id", ""))
		if entry is None:
			return self.reply_text("There is no file %s for this device." % name)
		with open(entry["path"], "rb") as f:
			self.reply(200, f.read(), "application/octet-stream")

	def uploaded_file(self, name):
		entry = self.latest_upload(("upload-data",), urllib.parse.unquote(name)) if name and "/" not in name else None
		if entry is None:
			return self.reply_text("Not Found", 404)
		with open(entry["path"], "rb") as f:
			self.reply(200, f.read(), "application/octet-stream")

	def register(self, method, path, query, body):
		instance = query.get("app-instance-id", "")
		self.store.state["registrations"][instance] = {"params": query, "time": utc_sql(utc_now())}
		self.store.save()
		self.reply_text("OK")

	def record_stats(self, query, values):
		instance = query.get("app-instance-id", values.get("app-instance-id", ""))
		entry = self.store.state["stats"].setdefault(instance, {"count": 0})
		entry.update({"count": entry["count"] + 1, "last": values, "time": utc_sql(utc_now())})
		self.store.save()

	def stats(self, method, path, query, body):
		self.record_stats(query, dict(urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True)))
		self.reply_text("OK")

	# ----- catalogue, config, pages -----

	def product_list(self, system):
		if system != "android":
			return []
		return [{k: p[k] for k in PRODUCT_FIELDS if k in p} for p in self.store.state["products"]]

	def products(self, method, path, query, body):
		self.reply_json(self.product_list(query.get("system", "")))

	def app_config(self, method, path, query, body):
		self.record_stats(query, dict(urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True)))
		config = json.loads(json.dumps(self.store.state["config"]))
		news = self.store.state["news"]
		if news:
			latest = max(news, key=lambda n: n["newsID"])
			config.setdefault("news", {}).update({"newsID": latest["newsID"], "newsTitle": latest.get("title", {}),
				"newsURL": "%s/news-1/?flash=1&lang=%s" % (self.base_url(), query.get("lang", "en"))})
		self.reply_json(config)

	@staticmethod
	def localized(texts, lang):
		return texts.get(lang) or texts.get("en") or next(iter(texts.values()), "")

	def news(self, method, path, query, body):
		if body:
			self.record_stats(query, json.loads(body.decode("utf-8")))
		lang = query.get("lang", "en")
		items = sorted(self.store.state["news"], key=lambda n: n["newsID"], reverse=True)
		if query.get("flash") == "1":
			items = items[:1]
		parts = ["<h2>%s</h2>%s" % (html.escape(self.localized(n.get("title", {}), lang)),
			self.localized(n.get("html", {}), lang)) for n in items]
		self.reply_html("News", "".join(parts) or "<p>No news.</p>")

	def upgrade(self, method, path, query, body):
		stats = json.loads(body.decode("utf-8")) if body else {}
		if stats:
			self.record_stats(query, stats)
		lang = query.get("lang", "en")
		rows = []
		for p in self.product_list("android"):
			rows.append("<li><b>%s</b>: %s <a href=\"appCmdPurchase=%s\">Buy</a></li>" % (
				html.escape(self.localized(p.get("names", {}), lang)),
				html.escape(self.localized(p.get("descriptions", {}), lang)), html.escape(p["productIDSuffix"])))
		feature = html.escape(stats.get("feature", ""))
		# The app hands its purchase state to LantezaPurchaseUpdate once the page has loaded; it is only shown.
		self.reply_html("Upgrade", "<h2>Upgrade</h2>%s<ul>%s</ul><pre id=\"purchase\"></pre><script>function "
			"LantezaPurchaseUpdate(p) { document.getElementById('purchase').textContent = JSON.stringify(p); }</script>" % (
			"<p>Needed for: %s</p>" % feature if feature else "", "".join(rows)))

	# ----- weather -----

	def weather(self, method, path, query, body):
		observations = self.store.state["weather"]
		if method == "POST":
			obs = json.loads(body.decode("utf-8"))
			obs["lat"], obs["lon"] = float(obs["lat"]), float(obs["lon"])
			obs.setdefault("time", iso(utc_now()))
			observations.append(obs)
			del observations[:-500]
			self.store.save()
			return self.reply_json({"stored": obs})
		lat, lon = float(query["lat"]), float(query["lon"])
		now = utc_now()
		near = [o for o in observations if distance_km(lat, lon, o["lat"], o["lon"]) <= 50
			and (now - datetime.datetime.fromisoformat(o["time"].replace("Z", "+00:00"))).total_seconds() <= 3 * 3600]
		if not near:
			return self.reply_json({"error": "no observation near %.3f, %.3f" % (lat, lon)})
		obs = max(near, key=lambda o: o["time"])
		wx = {k: obs[k] for k in ("conditionCode", "temperature", "humidity", "windSpeed", "windDirectionCode") if k in obs}
		wx["time"] = obs["time"]
		rise, sets = sun_times(lat, lon, now.date())
		if rise is not None:
			wx["sunrise"], wx["sunset"] = iso(rise), iso(sets)
			wx["daylight"] = rise <= now <= sets or rise - datetime.timedelta(days=1) <= now <= sets - datetime.timedelta(days=1)
		else:
			# Polar day or night: the sun stays up in the hemisphere's summer.
			summer = now.month in (4, 5, 6, 7, 8, 9)
			wx["daylight"] = summer if lat > 0 else not summer
		self.reply_json({"weather": wx})


def ensure_certificate(data_dir):
	"""A self-signed certificate for localhost, and a Java truststore that trusts it."""
	cert, key, store = (os.path.join(data_dir, n) for n in ("server.crt", "server.key", "truststore.jks"))
	if not (os.path.exists(cert) and os.path.exists(key)):
		subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
			"-days", "3650", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"],
			check=True, capture_output=True)
		if os.path.exists(store):
			os.remove(store)
	if not os.path.exists(store):
		subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "meter-server", "-file", cert,
			"-keystore", store, "-storepass", "changeit", "-storetype", "JKS"], check=True, capture_output=True)
	return cert, key


def serve(server, cert, key, port):
	"""Serves over TLS with the stand-in certificate until interrupted."""
	context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	context.load_cert_chain(cert, key)
	server.socket = context.wrap_socket(server.socket, server_side=True)
	print("listening on https://localhost:%d" % port, flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


def main():
	parser = argparse.ArgumentParser(description="Stand-in for the app's web server")
	parser.add_argument("--port", type=int, default=8443)
	parser.add_argument("--data", default="target/server", help="directory for state, uploads and certificate")
	parser.add_argument("--bind", default="127.0.0.1")
	args = parser.parse_args()
	os.makedirs(args.data, exist_ok=True)
	cert, key = ensure_certificate(args.data)
	server = ThreadingHTTPServer((args.bind, args.port), Handler)
	server.store = Store(args.data)
	serve(server, cert, key, args.port)


if __name__ == "__main__":
	main()
