// Stand-in for Chaquopy's com.chaquo.python.Python (Chaquopy is not served by any registry here).
// Instead of an embedded interpreter it starts the machine's python3 (Debian's package; another
// one through the environment variable CHAQUOPY_PYTHON) with the paths the Platform gives, and
// talks to it over a pipe: one JSON line per request, objects kept in the python3 process and
// referred to by number. Calls from several threads run side by side there, each in its own
// Python thread, as Chaquopy lets several Java threads into the interpreter. print() output and
// errors go to the log under python.stdout / python.stderr, as Chaquopy sends them to logcat.
package com.chaquo.python;

import android.util.Log;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {

    /** Where the interpreter finds the app's Python code. */
    public abstract static class Platform {
        /** Directories for sys.path, in order. */
        public abstract String[] getPath();
    }

    private static Python instance;

    private final Process process;
    private final Writer writer;
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final AtomicLong nextRid = new AtomicLong(1);

    private Python(Platform platform) throws IOException {
        String exe = System.getenv("CHAQUOPY_PYTHON");
        ProcessBuilder pb = new ProcessBuilder(exe == null || exe.isEmpty() ? "python3" : exe, "-u", "-c", BRIDGE);
        pb.environment().put("PYTHONPATH", String.join(File.pathSeparator, platform.getPath()));
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        process = pb.start();
        writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readReplies, "python-bridge");
        reader.setDaemon(true);
        reader.start();
        Thread logger = new Thread(() -> drain(process), "python-stderr");
        logger.setDaemon(true);
        logger.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        try {
            instance = new Python(platform);
        } catch (IOException e) {
            throw new PyException("cannot start python3: " + e.getMessage());
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Imports the module, as Python's import statement would. */
    public PyObject getModule(String name) {
        return object(request(json("op", "import", "name", name)));
    }

    static PyObject call(PyObject target, String attr, Object[] args) {
        JSONArray list = new JSONArray();
        for (Object a : args) list.put(encode(a));
        return object(getInstance().request(json("op", "call", "obj", target.id, "attr", attr, "args", list)));
    }

    static JSONObject value(String op, PyObject target) {
        return getInstance().request(json("op", op, "obj", target.id));
    }

    static void release(long id) {
        Python p;
        synchronized (Python.class) { p = instance; }
        if (p != null) p.send(json("op", "del", "obj", id));
    }

    /** A JSON object of the key / value pairs (Android's org.json declares checked exceptions). */
    static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Chaquopy passes any other Java object into Python as a proxy whose methods Python can call.
     * This stub converts only the types below and throws IllegalArgumentException for anything
     * else. It also sends a File as its path string, where Chaquopy would send a Java object.
     */
    private static Object encode(Object a) {
        if (a == null) return JSONObject.NULL;
        if (a instanceof PyObject) return json("o", ((PyObject) a).id);
        if (a instanceof String || a instanceof Character) return json("s", a.toString());
        if (a instanceof Boolean) return json("b", a);
        if (a instanceof Integer || a instanceof Long || a instanceof Short || a instanceof Byte) return json("i", ((Number) a).longValue());
        if (a instanceof Float || a instanceof Double) return json("f", ((Number) a).doubleValue());
        // A java.io.File reaches Python as its path, which str() or open() take alike.
        if (a instanceof File) return json("s", ((File) a).getAbsolutePath());
        throw new IllegalArgumentException("cannot pass " + a.getClass().getName() + " to Python");
    }

    private static PyObject object(JSONObject r) {
        return r.has("o") ? new PyObject(r.optLong("o")) : null;
    }

    private JSONObject request(JSONObject req) {
        long rid = nextRid.getAndIncrement();
        CompletableFuture<JSONObject> f = new CompletableFuture<>();
        pending.put(rid, f);
        try {
            req.put("rid", rid);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send(req);
        if (!process.isAlive()) fail("python3 has exited");
        JSONObject r;
        try {
            r = f.get();
        } catch (InterruptedException e) {
            pending.remove(rid);
            Thread.currentThread().interrupt();
            throw new PyException("interrupted");
        } catch (ExecutionException e) {
            throw new PyException(e.getCause().getMessage());
        }
        if (r.has("err")) throw new PyException(r.optString("err"));
        return r;
    }

    private synchronized void send(JSONObject req) {
        try {
            writer.write(req.toString());
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
            fail("python3 pipe closed: " + e.getMessage());
        }
    }

    private void readReplies() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    JSONObject r = new JSONObject(line);
                    CompletableFuture<JSONObject> f = pending.remove(r.optLong("rid"));
                    if (f != null) f.complete(r);
                } catch (JSONException e) {
                    Log.w("python.stdout", line);
                }
            }
        } catch (IOException ignored) {
        }
        fail("python3 has exited");
    }

    private void fail(String why) {
        for (Long rid : pending.keySet()) {
            CompletableFuture<JSONObject> f = pending.remove(rid);
            if (f != null) f.completeExceptionally(new IllegalStateException(why));
        }
    }

    private static void drain(Process p) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) Log.i("python.stderr", line);
        } catch (IOException ignored) {
        }
    }

    // The python3 side: the protocol goes out on a copy of the original stdout, while print() and
    // the module's own stdout go to stderr.
    private static final String BRIDGE = String.join("\n",
        "import importlib, json, os, sys, threading, traceback",
        "out = os.fdopen(os.dup(1), 'w', encoding='utf-8')",
        "os.dup2(2, 1)",
        "sys.stdout = sys.stderr",
        "objs, lock, counter = {}, threading.Lock(), [0]",
        "def keep(v):",
        "    if v is None: return {}",
        "    with lock:",
        "        counter[0] += 1",
        "        objs[counter[0]] = v",
        "        return {'o': counter[0]}",
        "def arg(a):",
        "    if a is None: return None",
        "    if 'o' in a: return objs[a['o']]",
        "    return next(iter(a.values()))",
        "def strict(v, t):",
        "    if type(v) is not t: raise TypeError('%s is not %s' % (type(v).__name__, t.__name__))",
        "    return v",
        "def handle(req):",
        "    op = req['op']",
        "    try:",
        "        if op == 'import': r = keep(importlib.import_module(req['name']))",
        "        else:",
        "            o = objs[req['obj']]",
        "            if op == 'call': r = keep(getattr(o, req['attr'])(*[arg(a) for a in req['args']]))",
        "            elif op == 'str': r = {'v': str(o)}",
        "            elif op == 'bool': r = {'v': strict(o, bool)}",
        "            else: r = {'v': strict(o, int)}",
        "    except BaseException as e:",
        "        r = {'err': ''.join(traceback.format_exception_only(type(e), e)).strip()}",
        "        traceback.print_exc()",
        "    r['rid'] = req['rid']",
        "    with lock:",
        "        out.write(json.dumps(r) + '\\n')",
        "        out.flush()",
        "for line in sys.stdin:",
        "    req = json.loads(line)",
        "    if req['op'] == 'del':",
        "        with lock: objs.pop(req['obj'], None)",
        "    else: threading.Thread(target=handle, args=(req,), daemon=True).start()",
        "os._exit(0)");
}
