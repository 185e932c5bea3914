-- Push queue. The flag columns hold 0 or 1.
CREATE TABLE ispushqueue (
    pushqueueid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pushtype VARCHAR(30) NOT NULL,
    pushdeviceid BIGINT,
    notifynum VARCHAR(100),
    catalog VARCHAR(100),
    partitionname VARCHAR(255),
    langcode VARCHAR(20),
    triggerobject VARCHAR(100),
    triggerobjectid BIGINT,
    trackingid BIGINT,
    active SMALLINT DEFAULT 0 NOT NULL,
    inerror SMALLINT DEFAULT 0 NOT NULL,
    errorcount INT DEFAULT 0 NOT NULL,
    errormsg LONGTEXT,
    host VARCHAR(128),
    node VARCHAR(128),
    threadname VARCHAR(128)
) ENGINE=InnoDB;
