-- Notification refresh queue. The flag columns hold 0 or 1.
CREATE TABLE isnotifyrefreshqueue (
    notifyrefreshqueuid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    notifyid BIGINT NOT NULL,
    recordid BIGINT,
    isuserexpand SMALLINT DEFAULT 0 NOT NULL,
    isuserrefresh SMALLINT DEFAULT 0 NOT NULL,
    active SMALLINT DEFAULT 0 NOT NULL,
    locked SMALLINT DEFAULT 0 NOT NULL,
    inerror SMALLINT DEFAULT 0 NOT NULL,
    priority INT,
    errorcount INT DEFAULT 0 NOT NULL,
    lasterrormsg LONGTEXT,
    host VARCHAR(128),
    node VARCHAR(128),
    threadname VARCHAR(128),
    dateadded DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE=InnoDB;
