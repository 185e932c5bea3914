-- Drops every table of the queue schema. Missing tables are passed over, so a partly created
-- schema can be dropped.
IF OBJECT_ID('isqueueprocessorstate', 'U') IS NOT NULL DROP TABLE isqueueprocessorstate;
IF OBJECT_ID('ispushqueue', 'U') IS NOT NULL DROP TABLE ispushqueue;
IF OBJECT_ID('isnotifyrefreshqueue', 'U') IS NOT NULL DROP TABLE isnotifyrefreshqueue;
IF OBJECT_ID('istablestamps', 'U') IS NOT NULL DROP TABLE istablestamps;
IF OBJECT_ID('iscatalogjobqueue', 'U') IS NOT NULL DROP TABLE iscatalogjobqueue;
IF OBJECT_ID('lockauxiliary', 'U') IS NOT NULL DROP TABLE lockauxiliary;
IF OBJECT_ID('israwschemaversion', 'U') IS NOT NULL DROP TABLE israwschemaversion;
