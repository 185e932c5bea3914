-- Catalog job queue, and the rowstamp checkpoints of the catalog rowstamp cron task. Dates are
-- text in the queue connection's format (yyyy-MM-dd HH:mm:ss.SSS, local time).
CREATE TABLE ISCATALOGJOBQUEUE (
    iscatalogjobqueueid INTEGER PRIMARY KEY AUTOINCREMENT,
    jobtype INTEGER NOT NULL,
    proctype INTEGER NOT NULL,
    jobstatus INTEGER DEFAULT 0 NOT NULL,
    errorcount INTEGER DEFAULT 0 NOT NULL,
    priority INTEGER,
    ispriority INTEGER,
    catalogid INTEGER NOT NULL,
    revision INTEGER NOT NULL,
    parent INTEGER,
    initjobid INTEGER,
    recordid INTEGER,
    objectname VARCHAR(100),
    langcode VARCHAR(20),
    whereclause TEXT,
    extraparams TEXT,
    errormsg TEXT,
    lasterrormsg TEXT,
    hostname VARCHAR(128),
    mxname VARCHAR(128),
    threadname VARCHAR(128),
    dateadded TIMESTAMP DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now', 'localtime'))
);

CREATE TABLE ISTABLESTAMPS (
    tablestampsid INTEGER NOT NULL PRIMARY KEY,
    tablename VARCHAR(128) NOT NULL UNIQUE,
    stamp VARCHAR(100),
    changedate TIMESTAMP
);
