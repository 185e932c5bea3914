-- State of each running queue processor, one row per host, server and processor.
CREATE TABLE isqueueprocessorstate (
    host NVARCHAR(128) NOT NULL,
    mxname NVARCHAR(128) NOT NULL,
    name NVARCHAR(128) NOT NULL,
    category NVARCHAR(30),
    type NVARCHAR(50),
    state NVARCHAR(30),
    lastupdated DATETIME2(3),
    PRIMARY KEY (host, mxname, name)
);
