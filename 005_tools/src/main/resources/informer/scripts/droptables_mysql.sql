-- Drops every table of the queue schema. IF EXISTS lets a partly created schema be dropped; the
-- notes about missing tables are not counted, as they would be reported as warnings.
SET sql_notes = 0;
DROP TABLE IF EXISTS isqueueprocessorstate;
DROP TABLE IF EXISTS ispushqueue;
DROP TABLE IF EXISTS isnotifyrefreshqueue;
DROP TABLE IF EXISTS istablestamps;
DROP TABLE IF EXISTS iscatalogjobqueue;
DROP TABLE IF EXISTS lockauxiliary;
DROP TABLE IF EXISTS israwschemaversion;
SET sql_notes = 1;
