-- Drops every table of the queue schema. IF EXISTS lets a partly created schema be dropped; the
-- notices about missing tables are kept from the client, which would report them as warnings.
SET client_min_messages = WARNING;
DROP TABLE IF EXISTS isqueueprocessorstate;
DROP TABLE IF EXISTS ispushqueue;
DROP TABLE IF EXISTS isnotifyrefreshqueue;
DROP TABLE IF EXISTS istablestamps;
DROP TABLE IF EXISTS iscatalogjobqueue;
DROP TABLE IF EXISTS lockauxiliary;
DROP TABLE IF EXISTS israwschemaversion;
RESET client_min_messages;
