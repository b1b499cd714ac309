#!/usr/bin/env bash
# Starts the stand-ins of stubs/ in the background: the vector question service on localhost:8000 (vector_stub.py) and
# the language-model API on localhost:8001 (openai_stub.py). Waits until both answer and writes their PIDs to stubs/pids;
# stop them with: kill $(cat stubs/pids)
set -euo pipefail
cd "$(dirname "$0")"
if [ -f pids ]; then
    kill $(cat pids) 2>/dev/null || true
    sleep 0.5
fi
python3 vector_stub.py >> stubs.log 2>&1 &
vector=$!
python3 openai_stub.py >> stubs.log 2>&1 &
openai=$!
echo "$vector $openai" > pids
for puerto in 8000 8001; do
    for i in $(seq 50); do
        (exec 3<> "/dev/tcp/127.0.0.1/$puerto") 2>/dev/null && break
        sleep 0.2
    done
done
kill -0 "$vector" "$openai"
