-- Push queue. The flag columns hold 0 or 1 (SMALLINT rather than BIT, as the code sums them).
CREATE TABLE ispushqueue (
    pushqueueid BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    pushtype NVARCHAR(30) NOT NULL,
    pushdeviceid BIGINT,
    notifynum NVARCHAR(100),
    catalog NVARCHAR(100),
    partitionname NVARCHAR(255),
    langcode NVARCHAR(20),
    triggerobject NVARCHAR(100),
    triggerobjectid BIGINT,
    trackingid BIGINT,
    active SMALLINT DEFAULT 0 NOT NULL,
    inerror SMALLINT DEFAULT 0 NOT NULL,
    errorcount INT DEFAULT 0 NOT NULL,
    errormsg NVARCHAR(MAX),
    host NVARCHAR(128),
    node NVARCHAR(128),
    threadname NVARCHAR(128)
);
