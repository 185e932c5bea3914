-- Push queue. The flag columns hold 0 or 1.
CREATE TABLE ISPUSHQUEUE (
    pushqueueid INTEGER PRIMARY KEY AUTOINCREMENT,
    pushtype VARCHAR(30) NOT NULL,
    pushdeviceid INTEGER,
    notifynum VARCHAR(100),
    catalog VARCHAR(100),
    partitionname VARCHAR(255),
    langcode VARCHAR(20),
    triggerobject VARCHAR(100),
    triggerobjectid INTEGER,
    trackingid INTEGER,
    active INTEGER DEFAULT 0 NOT NULL,
    inerror INTEGER DEFAULT 0 NOT NULL,
    errorcount INTEGER DEFAULT 0 NOT NULL,
    errormsg TEXT,
    host VARCHAR(128),
    node VARCHAR(128),
    threadname VARCHAR(128)
);
