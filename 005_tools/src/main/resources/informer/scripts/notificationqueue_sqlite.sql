-- Notification refresh queue. The flag columns hold 0 or 1.
CREATE TABLE ISNOTIFYREFRESHQUEUE (
    notifyrefreshqueuid INTEGER PRIMARY KEY AUTOINCREMENT,
    notifyid INTEGER NOT NULL,
    recordid INTEGER,
    isuserexpand INTEGER DEFAULT 0 NOT NULL,
    isuserrefresh INTEGER DEFAULT 0 NOT NULL,
    active INTEGER DEFAULT 0 NOT NULL,
    locked INTEGER DEFAULT 0 NOT NULL,
    inerror INTEGER DEFAULT 0 NOT NULL,
    priority INTEGER,
    errorcount INTEGER DEFAULT 0 NOT NULL,
    lasterrormsg TEXT,
    host VARCHAR(128),
    node VARCHAR(128),
    threadname VARCHAR(128),
    dateadded TIMESTAMP DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now', 'localtime'))
);
