-- Catalog job queue, and the rowstamp checkpoints of the catalog rowstamp cron task.
CREATE TABLE iscatalogjobqueue (
    iscatalogjobqueueid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    jobtype INT NOT NULL,
    proctype INT NOT NULL,
    jobstatus INT DEFAULT 0 NOT NULL,
    errorcount INT DEFAULT 0 NOT NULL,
    priority INT,
    ispriority INT,
    catalogid BIGINT NOT NULL,
    revision BIGINT NOT NULL,
    parent BIGINT,
    initjobid BIGINT,
    recordid BIGINT,
    objectname VARCHAR(100),
    langcode VARCHAR(20),
    whereclause LONGTEXT,
    extraparams LONGTEXT,
    errormsg LONGTEXT,
    lasterrormsg LONGTEXT,
    hostname VARCHAR(128),
    mxname VARCHAR(128),
    threadname VARCHAR(128),
    dateadded DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE=InnoDB;

CREATE TABLE istablestamps (
    tablestampsid BIGINT NOT NULL PRIMARY KEY,
    tablename VARCHAR(128) NOT NULL UNIQUE,
    stamp VARCHAR(100),
    changedate DATETIME(3)
) ENGINE=InnoDB;
