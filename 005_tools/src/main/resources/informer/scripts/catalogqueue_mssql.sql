-- Catalog job queue, and the rowstamp checkpoints of the catalog rowstamp cron task.
CREATE TABLE iscatalogjobqueue (
    iscatalogjobqueueid BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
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
    objectname NVARCHAR(100),
    langcode NVARCHAR(20),
    whereclause NVARCHAR(MAX),
    extraparams NVARCHAR(MAX),
    errormsg NVARCHAR(MAX),
    lasterrormsg NVARCHAR(MAX),
    hostname NVARCHAR(128),
    mxname NVARCHAR(128),
    threadname NVARCHAR(128),
    dateadded DATETIME2(3) DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE istablestamps (
    tablestampsid BIGINT NOT NULL PRIMARY KEY,
    tablename NVARCHAR(128) NOT NULL UNIQUE,
    stamp NVARCHAR(100),
    changedate DATETIME2(3)
);
