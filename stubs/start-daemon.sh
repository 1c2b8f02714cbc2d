#!/bin/sh
# Starts the stand-in session daemon (auth.sessiond.utsessiond, stubs/) and
# then utauthd with the sample settings, using the stand-in native libraries.
# Run after the build; stops the session daemon when utauthd ends.
cd "$(dirname "$0")/.." || exit 1
CP=sdk/target/classes:stubs/target/classes:utauthd/target/classes
mkdir -p /tmp/utsessiond/tokens
java -cp $CP auth.sessiond.utsessiond -p 7011 -t /tmp/utsessiond/tokens &
SESSIOND=$!
trap 'kill $SESSIOND' EXIT INT TERM
sleep 2
UTCRYPTO_KEY=${UTCRYPTO_KEY:-utauthd/target/utcrypto-key.pem} \
    java -Djava.library.path=stubs/target/native -cp $CP \
    auth.utauthd.utauthd -c utauthd/conf/utauthd.properties "$@"
