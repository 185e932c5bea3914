-- Drops every table of the queue schema. A missing table (SQLSTATE 42704) is passed over, so a
-- partly created schema can be dropped. The compound statement ends with "@" (the delimiter switch
-- below), as its statements end with ";".
-- DELIMITER @
BEGIN
    DECLARE CONTINUE HANDLER FOR SQLSTATE '42704' BEGIN END;
    EXECUTE IMMEDIATE 'DROP TABLE isqueueprocessorstate';
    EXECUTE IMMEDIATE 'DROP TABLE ispushqueue';
    EXECUTE IMMEDIATE 'DROP TABLE isnotifyrefreshqueue';
    EXECUTE IMMEDIATE 'DROP TABLE istablestamps';
    EXECUTE IMMEDIATE 'DROP TABLE iscatalogjobqueue';
    EXECUTE IMMEDIATE 'DROP TABLE lockauxiliary';
    EXECUTE IMMEDIATE 'DROP TABLE israwschemaversion';
END
@
