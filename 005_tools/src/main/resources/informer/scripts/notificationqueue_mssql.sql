-- Notification refresh queue. The flag columns hold 0 or 1 (SMALLINT rather than BIT, as the
-- code sums them).
CREATE TABLE isnotifyrefreshqueue (
    notifyrefreshqueuid BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    notifyid BIGINT NOT NULL,
    recordid BIGINT,
    isuserexpand SMALLINT DEFAULT 0 NOT NULL,
    isuserrefresh SMALLINT DEFAULT 0 NOT NULL,
    active SMALLINT DEFAULT 0 NOT NULL,
    locked SMALLINT DEFAULT 0 NOT NULL,
    inerror SMALLINT DEFAULT 0 NOT NULL,
    priority INT,
    errorcount INT DEFAULT 0 NOT NULL,
    lasterrormsg NVARCHAR(MAX),
    host NVARCHAR(128),
    node NVARCHAR(128),
    threadname NVARCHAR(128),
    dateadded DATETIME2(3) DEFAULT CURRENT_TIMESTAMP
);
