-- Drops every table of the queue schema. A missing table (ORA-00942) is passed over, so a partly
-- created schema can be dropped. The block ends with "/" (the delimiter switch below), as its
-- statements end with ";".
-- DELIMITER /
DECLARE
    PROCEDURE drop_table(table_name VARCHAR2) IS
    BEGIN
        EXECUTE IMMEDIATE 'DROP TABLE ' || table_name;
    EXCEPTION
        WHEN OTHERS THEN
            IF SQLCODE != -942 THEN
                RAISE;
            END IF;
    END;
BEGIN
    drop_table('isqueueprocessorstate');
    drop_table('ispushqueue');
    drop_table('isnotifyrefreshqueue');
    drop_table('istablestamps');
    drop_table('iscatalogjobqueue');
    drop_table('lockauxiliary');
    drop_table('israwschemaversion');
END;
/
