#!/bin/sh
# Stand-in for the smart card, its reader and its PKCS#11 library: puts a test card on a
# SoftHSM2 software token. Usage: stubs/make-card.sh <folder>
# It writes <folder>/softhsm2.conf (point SOFTHSM2_CONF at it) and a token with user PIN 1234
# holding an RSA 2048 key and its certificate (id 01, label signer), issued by a test CA whose
# certificate is on the token too (id 02, label ca). Library: /usr/lib/softhsm/libsofthsm2.so
set -e
mkdir -p "$1"
cd "$1"
rm -rf tokens
mkdir tokens
printf 'directories.tokendir = %s/tokens\n' "$PWD" > softhsm2.conf
export SOFTHSM2_CONF="$PWD/softhsm2.conf"
softhsm2-util --init-token --free --label card --so-pin 4321 --pin 1234 >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -subj /CN=Test-CA -days 3650 -outform DER -out ca.der 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout signer.key -subj /CN=Signer -out signer.csr 2>/dev/null
openssl x509 -req -in signer.csr -CA ca.der -CAform DER -CAkey ca.key -CAcreateserial -days 3650 -outform DER -out signer.der 2>/dev/null
card="pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --login --pin 1234"
$card --write-object signer.key --type privkey --id 01 --label signer >/dev/null
$card --write-object signer.der --type cert --id 01 --label signer >/dev/null
$card --write-object ca.der --type cert --id 02 --label ca >/dev/null
