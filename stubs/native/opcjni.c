/*
 * Stand-in for the native OPC bridge opcjni.dll (the JNI side of
 * com.norsavia.datalinks.opc.jni.OpcJniCalls). The real bridge talks COM/DCOM to a Windows OPC DA
 * server; here one OPC server lives in memory inside this library, with the namespace of a
 * simulation server: "Random" items change on every read and refuse writes, "Bucket Brigade"
 * items keep what is written, "Read Error" items fail on read, "Write Error" items fail on write,
 * and the root item "Uptime" counts the seconds since the library was loaded. Every host answers
 * with this server and the login is not checked; no network connection is opened.
 * Build: see README.md (gcc -shared -fPIC against the JDK's JNI headers, output lib/opcjni.dll).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PROG_ID "Matrikon.OPC.Simulation.1"
#define MAX_GROUPS 16
#define MAX_GROUP_ITEMS 1024

typedef struct {
  const char *id;
  char type;        /* b boolean, i integer, f float, d double */
  double min, max;  /* integer range */
  char access;      /* r random read-only, w read/write, R read error, W write error, u uptime */
  double value;
} Item;

static Item items[] = {
  {"Uptime", 'd', 0, 0, 'u', 0},
  {"Random.Boolean", 'b', 0, 1, 'r', 0}, {"Random.Int1", 'i', -128, 127, 'r', 0},
  {"Random.Int2", 'i', -32768, 32767, 'r', 0}, {"Random.Int4", 'i', -2147483648.0, 2147483647.0, 'r', 0},
  {"Random.UInt2", 'i', 0, 65535, 'r', 0}, {"Random.UInt4", 'i', 0, 4294967295.0, 'r', 0},
  {"Random.Real4", 'f', 0, 0, 'r', 0}, {"Random.Real8", 'd', 0, 0, 'r', 0},
  {"Bucket Brigade.Boolean", 'b', 0, 1, 'w', 0}, {"Bucket Brigade.Int1", 'i', -128, 127, 'w', 0},
  {"Bucket Brigade.Int2", 'i', -32768, 32767, 'w', 0}, {"Bucket Brigade.Int4", 'i', -2147483648.0, 2147483647.0, 'w', 0},
  {"Bucket Brigade.UInt2", 'i', 0, 65535, 'w', 0}, {"Bucket Brigade.UInt4", 'i', 0, 4294967295.0, 'w', 0},
  {"Bucket Brigade.Real4", 'f', 0, 0, 'w', 0}, {"Bucket Brigade.Real8", 'd', 0, 0, 'w', 0},
  {"Read Error.Int4", 'i', -2147483648.0, 2147483647.0, 'R', 0}, {"Read Error.UInt4", 'i', 0, 4294967295.0, 'R', 0},
  {"Write Error.Int4", 'i', -2147483648.0, 2147483647.0, 'W', 0}, {"Write Error.UInt4", 'i', 0, 4294967295.0, 'W', 0},
};
#define NUM_ITEMS ((int)(sizeof(items) / sizeof(items[0])))

typedef struct {
  char name[128];
  int count;
  int item[MAX_GROUP_ITEMS];
} Group;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int connected = 0;
static Group groups[MAX_GROUPS];
static int numGroups = 0;
static time_t loadTime = 0;

static void throwException(JNIEnv *env, const char *msg) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

static int findItem(const char *id) {
  for (int i = 0; i < NUM_ITEMS; i++)
    if (strcmp(items[i].id, id) == 0) return i;
  return -1;
}

static Group *findGroup(const char *name) {
  for (int i = 0; i < numGroups; i++)
    if (strcmp(groups[i].name, name) == 0) return &groups[i];
  return NULL;
}

static jobjectArray newStringArray(JNIEnv *env, int n) {
  return (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
}

static void setString(JNIEnv *env, jobjectArray arr, int i, const char *s) {
  jstring js = (*env)->NewStringUTF(env, s);
  (*env)->SetObjectArrayElement(env, arr, i, js);
  (*env)->DeleteLocalRef(env, js);
}

/* The item index of tag i of the call, or -1 with the error text in err. */
static int groupItem(JNIEnv *env, Group *g, jobjectArray tags, int i, char *err, size_t errLen) {
  jstring js = (jstring)(*env)->GetObjectArrayElement(env, tags, i);
  const char *id = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
  int idx = id ? findItem(id) : -1;
  int found = -1;
  if (idx < 0) {
    snprintf(err, errLen, "Unknown item ID: %s", id ? id : "(null)");
  } else {
    for (int k = 0; k < g->count; k++)
      if (g->item[k] == idx) found = idx;
    if (found < 0) snprintf(err, errLen, "Item %s is not in group %s", id, g->name);
  }
  if (id) (*env)->ReleaseStringUTFChars(env, js, id);
  if (js) (*env)->DeleteLocalRef(env, js);
  return found;
}

static double randomValue(Item *it) {
  double r = (double)rand() / RAND_MAX;
  switch (it->type) {
    case 'b': return r < 0.5 ? 0 : 1;
    case 'i': return floor(it->min + r * (it->max - it->min));
    case 'f': return (float)(r * 1000.0);
    default: return r * 1000000.0;
  }
}

/* Converts to the item's type: 0 on success, else an error text. */
static const char *storeValue(Item *it, double v) {
  switch (it->type) {
    case 'b': it->value = (v != 0) ? 1 : 0; return NULL;
    case 'i':
      v = round(v);
      if (v < it->min || v > it->max) return "Value out of range for the item's type";
      it->value = v; return NULL;
    case 'f': it->value = (float)v; return NULL;
    default: it->value = v; return NULL;
  }
}

/* Holds the lock and a connection, or throws and returns the group NULL. */
static Group *enter(JNIEnv *env, jstring groupName) {
  pthread_mutex_lock(&lock);
  if (!connected) {
    pthread_mutex_unlock(&lock);
    throwException(env, "Not connected to an OPC server");
    return NULL;
  }
  const char *name = (*env)->GetStringUTFChars(env, groupName, NULL);
  Group *g = findGroup(name);
  if (!g) {
    char msg[200];
    snprintf(msg, sizeof(msg), "Unknown group: %s", name);
    (*env)->ReleaseStringUTFChars(env, groupName, name);
    pthread_mutex_unlock(&lock);
    throwException(env, msg);
    return NULL;
  }
  (*env)->ReleaseStringUTFChars(env, groupName, name);
  return g;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  loadTime = time(NULL);
  srand((unsigned)loadTime);
  return JNI_VERSION_1_8;
}

JNIEXPORT jobjectArray JNICALL Java_com_norsavia_datalinks_opc_jni_OpcJniCalls_listServers(
    JNIEnv *env, jclass cls, jstring host, jstring user, jstring password, jstring domain) {
  jobjectArray arr = newStringArray(env, 1);
  setString(env, arr, 0, PROG_ID);
  return arr;
}

JNIEXPORT void JNICALL Java_com_norsavia_datalinks_opc_jni_OpcJniCalls_connect(
    JNIEnv *env, jclass cls, jstring host, jstring user, jstring password, jstring domain, jstring programId) {
  const char *prog = programId ? (*env)->GetStringUTFChars(env, programId, NULL) : NULL;
  int known = prog && strcmp(prog, PROG_ID) == 0;
  char msg[300];
  snprintf(msg, sizeof(msg), "OPC server not registered: %s", prog ? prog : "(null)");
  if (prog) (*env)->ReleaseStringUTFChars(env, programId, prog);
  pthread_mutex_lock(&lock);
  /* a new connection replaces the old one and its groups */
  numGroups = 0;
  connected = known;
  pthread_mutex_unlock(&lock);
  if (!known) throwException(env, msg);
}

JNIEXPORT void JNICALL Java_com_norsavia_datalinks_opc_jni_OpcJniCalls_close(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  numGroups = 0;
  connected = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jobjectArray JNICALL Java_com_norsavia_datalinks_opc_jni_OpcJniCalls_browse(
    JNIEnv *env, jclass cls, jstring branch) {
  pthread_mutex_lock(&lock);
  if (!connected) {
    pthread_mutex_unlock(&lock);
    throwException(env, "Not connected to an OPC server");
    return NULL;
  }
  const char *br = (*env)->GetStringUTFChars(env, branch, NULL);
  size_t brLen = strlen(br);
  char *names[NUM_ITEMS];
  int n = 0;
  for (int i = 0; i < NUM_ITEMS; i++) {
    const char *dot = strchr(items[i].id, '.');
    if (brLen == 0) {
      if (!dot) {
        names[n++] = strdup(items[i].id);
        continue;
      }
      /* the root lists each branch once, marked with "+" */
      char name[128];
      snprintf(name, sizeof(name), "+%.*s", (int)(dot - items[i].id), items[i].id);
      int seen = 0;
      for (int k = 0; k < n; k++)
        if (strcmp(names[k], name) == 0) seen = 1;
      if (!seen) names[n++] = strdup(name);
    } else if (dot && (size_t)(dot - items[i].id) == brLen && strncmp(items[i].id, br, brLen) == 0) {
      names[n++] = strdup(items[i].id);
    }
  }
  (*env)->ReleaseStringUTFChars(env, branch, br);
  pthread_mutex_unlock(&lock);
  jobjectArray arr = newStringArray(env, n);
  for (int k = 0; k < n; k++) {
    setString(env, arr, k, names[k]);
    free(names[k]);
  }
  return arr;
}

JNIEXPORT jobjectArray JNICALL Java_com_norsavia_datalinks_opc_jni_OpcJniCalls_createGroup(
    JNIEnv *env, jclass cls, jstring groupName, jobjectArray tagNames) {
  pthread_mutex_lock(&lock);
  if (!connected) {
    pthread_mutex_unlock(&lock);
    throwException(env, "Not connected to an OPC server");
    return NULL;
  }
  const char *name = (*env)->GetStringUTFChars(env, groupName, NULL);
  Group *g = findGroup(name);
  if (!g && numGroups < MAX_GROUPS) g = &groups[numGroups++];
  if (g) {
    snprintf(g->name, sizeof(g->name), "%s", name);
    g->count = 0;
  }
  (*env)->ReleaseStringUTFChars(env, groupName, name);
  int n = (*env)->GetArrayLength(env, tagNames);
  if (!g || n > MAX_GROUP_ITEMS) {
    pthread_mutex_unlock(&lock);
    throwException(env, "Too many groups or items");
    return NULL;
  }
  jobjectArray errors = newStringArray(env, n);
  for (int i = 0; i < n; i++) {
    jstring js = (jstring)(*env)->GetObjectArrayElement(env, tagNames, i);
    const char *id = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    int idx = id ? findItem(id) : -1;
    if (idx < 0) {
      char err[300];
      snprintf(err, sizeof(err), "Unknown item ID: %s", id ? id : "(null)");
      setString(env, errors, i, err);
    } else {
      g->item[g->count++] = idx;
    }
    if (id) (*env)->ReleaseStringUTFChars(env, js, id);
    if (js) (*env)->DeleteLocalRef(env, js);
  }
  pthread_mutex_unlock(&lock);
  return errors;
}

JNIEXPORT jobjectArray JNICALL Java_com_norsavia_datalinks_opc_jni_OpcJniCalls_readGroup(
    JNIEnv *env, jclass cls, jstring groupName, jobjectArray tagNames, jdoubleArray values) {
  int n = (*env)->GetArrayLength(env, tagNames);
  if ((*env)->GetArrayLength(env, values) < n) {
    throwException(env, "Values array shorter than the tag list");
    return NULL;
  }
  Group *g = enter(env, groupName);
  if (!g) return NULL;
  jobjectArray errors = newStringArray(env, n);
  jdouble *vals = (*env)->GetDoubleArrayElements(env, values, NULL);
  for (int i = 0; i < n; i++) {
    char err[300];
    int idx = groupItem(env, g, tagNames, i, err, sizeof(err));
    if (idx < 0) {
      setString(env, errors, i, err);
      continue;
    }
    Item *it = &items[idx];
    if (it->access == 'R') {
      setString(env, errors, i, "Read failed: the item reports a device error");
      continue;
    }
    if (it->access == 'r') it->value = randomValue(it);
    if (it->access == 'u') it->value = (double)(time(NULL) - loadTime);
    vals[i] = it->value;
  }
  (*env)->ReleaseDoubleArrayElements(env, values, vals, 0);
  pthread_mutex_unlock(&lock);
  return errors;
}

JNIEXPORT jobjectArray JNICALL Java_com_norsavia_datalinks_opc_jni_OpcJniCalls_writeGroup(
    JNIEnv *env, jclass cls, jstring groupName, jobjectArray tagNames, jdoubleArray values) {
  int n = (*env)->GetArrayLength(env, tagNames);
  if ((*env)->GetArrayLength(env, values) < n) {
    throwException(env, "Values array shorter than the tag list");
    return NULL;
  }
  Group *g = enter(env, groupName);
  if (!g) return NULL;
  jobjectArray errors = newStringArray(env, n);
  jdouble *vals = (*env)->GetDoubleArrayElements(env, values, NULL);
  for (int i = 0; i < n; i++) {
    char err[300];
    int idx = groupItem(env, g, tagNames, i, err, sizeof(err));
    if (idx < 0) {
      setString(env, errors, i, err);
      continue;
    }
    Item *it = &items[idx];
    const char *fail = NULL;
    if (it->access == 'W') fail = "Write failed: the item reports a device error";
    else if (it->access != 'w') fail = "Access denied: the item is read-only";
    else fail = storeValue(it, vals[i]);
    if (fail) setString(env, errors, i, fail);
  }
  (*env)->ReleaseDoubleArrayElements(env, values, vals, JNI_ABORT);
  pthread_mutex_unlock(&lock);
  return errors;
}
