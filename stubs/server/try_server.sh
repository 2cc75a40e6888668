#!/bin/sh
# Helper for the stand-in server: walks a running meter_server.py through the calls the app makes,
# with bodies shaped like the app's. Usage: stubs/server/try_server.sh [host:port] [data dir]
set -e
HOST=${1:-localhost:8443}
DATA=${2:-target/server}
C="curl -sS --fail-with-body --cacert $DATA/server.crt"
U="https://$HOST"

# A sign-in token as Google's would carry it (payload only: the stand-in can't check Google's key).
gtoken() { python3 -c 'import base64,json,sys
e=lambda o: base64.urlsafe_b64encode(json.dumps(o).encode()).rstrip(b"=").decode()
print(e({"alg":"RS256"})+"."+e({"iss":"https://accounts.google.com","sub":sys.argv[1],"email":sys.argv[2],"email_verified":True})+".sig")' "$1" "$2"; }
friends() { $C -H "Authorization: Bearer $1" -H 'Content-Type: application/json' -d "$2" "$U/api/friends/"; }
field() { python3 -c 'import json,sys; print(json.load(sys.stdin)["data"][sys.argv[1]])' "$1"; }
common='"app":"meter","system":"android","lang":"en","deviceToken":"dev-1","appInstanceIDEncoded":"inst-a","deviceRunID":0,"runState":0,"speakComments":true,"version":1'

echo "== signIn (two users)"
R=$(friends "$(gtoken 1001 ann@example.com)" "{\"cmd\":\"signIn\",\"name\":\"Ann\",$common}"); echo "$R"
A=$(echo "$R" | field identityToken); ANN=$(echo "$R" | field userID)
B=$(friends "$(gtoken 1002 bob@example.com)" "{\"cmd\":\"signIn\",\"name\":\"Bob\",$common}" | field identityToken)
echo "== getInvitation (Ann), invitation lookup, acceptInvitation (Bob)"
CODE=$(friends "$A" "{\"cmd\":\"getInvitation\",\"reset\":false,$common}" | field invitationCode)
$C -H 'Content-Type: application/x-www-form-urlencoded' -d "app-instance-id=inst-b&hash=x&code=$CODE" "$U/invitation/"; echo
friends "$B" "{\"cmd\":\"acceptInvitation\",\"invitationCode\":\"$CODE\",$common}"; echo
echo "== shareRuns (Ann: a finished run), addCommentRun (Bob), listFriends (Bob sees it)"
friends "$A" "{\"cmd\":\"shareRuns\",\"badge\":true,\"runArray\":[{\"runUUID\":\"run-1\",\"routeName\":\"Park\",\"activityName\":\"Run\",\"activityTypeID\":1,\"product\":\"meter\",\"startTime\":\"2026-12-13 08:00:00.000\",\"startTimeZone\":\"UTC\",\"statsValue\":{},\"statsOther\":{}}],$common}"; echo
friends "$B" "{\"cmd\":\"addCommentRun\",\"runUserID\":\"$ANN\",\"runUUID\":\"run-1\",\"comment\":\"Nice one\",\"notifyKind\":1,\"notifyMessage\":\"Bob commented\",$common}"; echo
friends "$B" "{\"cmd\":\"listFriends\",$common}"; echo
echo "== a bad token gets 401"
friends "x.y.z" "{\"cmd\":\"listFriends\",$common}" || true; echo
echo "== upload-email (multipart as UploadFile writes it), then the outbox"
printf -- '--0xMeTeRbOuNdArY\r\nContent-Disposition: form-data; name="app-instance-id"\r\n\r\ninst-a\r\n--0xMeTeRbOuNdArY\r\nContent-Disposition: form-data; name="upload-file"; filename="emailUpdatesOnDoneEmail.txt"\r\nContent-Type: application/octet-stream\r\n\r\nTo: coach@example.com\nSubject: Run done\n\n5.0 km in 25:00\n\r\n--0xMeTeRbOuNdArY--\r\n' > /tmp/meter-email.body
$C -H 'Content-Type: multipart/form-data; boundary=0xMeTeRbOuNdArY' --data-binary @/tmp/meter-email.body "$U/upload-email/?app-instance-id=inst-a&product=meter&elite=0&lang=en&hash=x"; echo
$C "$U/upload-email/"; echo
echo "== upload-data, then the file at its link"
printf -- '--0xMeTeRbOuNdArY\r\nContent-Disposition: form-data; name="upload-file"; filename="Run-2026-12-13.gpx"\r\nContent-Type: application/octet-stream\r\n\r\n<gpx/>\r\n--0xMeTeRbOuNdArY--\r\n' > /tmp/meter-data.body
$C -H 'Content-Type: multipart/form-data; boundary=0xMeTeRbOuNdArY' --data-binary @/tmp/meter-data.body "$U/upload-data/?app-instance-id=inst-a"; echo
$C "$U/Run-2026-12-13.gpx"; echo
echo "== upload-support, download-support"
printf -- '--0xMeTeRbOuNdArY\r\nContent-Disposition: form-data; name="upload-file"; filename="applog.txt"\r\nContent-Type: application/octet-stream\r\n\r\nlog line\r\n--0xMeTeRbOuNdArY--\r\n' > /tmp/meter-support.body
$C -H 'Content-Type: multipart/form-data; boundary=0xMeTeRbOuNdArY' --data-binary @/tmp/meter-support.body "$U/upload-support/?app-instance-id=inst-a"; echo
$C -i "$U/download-support/?file=applog.txt&app-instance-id=inst-a&product=meter&lang=en&hash=x" | tr -d '\r' | grep -E '^(HTTP|Content-Type)|log line'
echo "== register-3, stats, products, app-config"
$C "$U/register-3/?reg-email-addr=ann@example.com&model=Pixel&app-instance-id=inst-a&product=meter&hash=x"; echo
$C -d 'appLaunchCount=3&app-instance-id=inst-a' "$U/stats/?app-instance-id=inst-a"; echo
$C "$U/products/?system=android&app=meter"; echo
$C -d 'appLaunchCount=3' "$U/app-config/?lang=en&app-instance-id=inst-a&product=meter&hash=x"; echo
echo "== news-1, upgrade (pages)"
$C -d '{"dismissalKind":"none"}' "$U/news-1/?flash=1&check=0&lang=en&product=meter&hash=x&version=2"; echo
$C -d '{"feature":"elite","dismissalKind":"none"}' "$U/upgrade/?lang=en&product=meter&hash=x"; echo
echo "== weather: none yet, then an observation fed in"
$C "$U/weather/?lang=en&app-instance-id=inst-a&product=meter&hash=x&version=1&lat=47.37&lon=8.54&tz=Europe/Zurich"; echo
$C -d '{"lat":47.38,"lon":8.55,"temperature":4.5,"humidity":80,"windSpeed":12,"windDirectionCode":"NW","conditionCode":"cloudy"}' "$U/weather/" > /dev/null
$C "$U/weather/?lang=en&app-instance-id=inst-a&product=meter&hash=x&version=1&lat=47.37&lon=8.54&tz=Europe/Zurich"; echo
