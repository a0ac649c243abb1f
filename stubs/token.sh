#!/usr/bin/env bash
# Stand-in for the smart card: makes a SoftHSM token (Debian's softhsm2) under target/token
# with user PIN 1234, an RSA 2048 key and a self-signed digitalSignature certificate under one
# CKA_ID, and writes beside it the PKCS#11 library map (for SIGN_SERVER_PKCS11_LIBRARIES) and
# the reader stand-in's list: one reader named as the token's slot, holding a card with $ATR.
set -e
cd "$(dirname "$0")/.."
ATR=3B8F8001534F46544853534D32000000
LIBRARY=/usr/lib/softhsm/libsofthsm2.so
dir=$PWD/target/token
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf

slot=$(softhsm2-util --init-token --free --label selsara --so-pin 5678 --pin 1234 | grep -o '[0-9]*$')
openssl req -x509 -utf8 -newkey rsa:2048 -nodes -keyout "$dir/key.pem" -out "$dir/certificate.pem" -days 365 \
    -set_serial 0x1A2B3C4D -subj "/serialNumber=12345678901/CN=Ayşe Yılmaz/C=TR" \
    -addext "keyUsage=critical,digitalSignature" 2>/dev/null
openssl x509 -in "$dir/certificate.pem" -outform DER -out "$dir/certificate.der"
softhsm2-util --import "$dir/key.pem" --token selsara --label selsara --id 01 --pin 1234 > /dev/null
pkcs11-tool --module "$LIBRARY" --token-label selsara --login --pin 1234 \
    --write-object "$dir/certificate.der" --type cert --id 01 --label selsara > /dev/null

echo "$ATR=$LIBRARY" > "$dir/pkcs11_library_names.properties"
printf 'SoftHSM\\ slot\\ ID\\ 0x%x=%s\n' "$slot" "$ATR" > "$dir/readers.properties"
echo "token in slot $slot; reader list $dir/readers.properties"
