-- The host stand-in's own system schema (PostgreSQL): the data dictionary, the config tables and the
-- host business tables that the add-on reads or writes. Created by MXServer when maxobject is missing.
-- Every business table keeps a ROWSTAMP, set from one sequence on each insert and update.
create sequence maxseq;
create sequence rowstampseq;
create or replace function set_rowstamp() returns trigger as $$ begin new.rowstamp := nextval('rowstampseq'); return new; end $$ language plpgsql;

-- data dictionary
create table maxobject (objectname varchar(30) primary key, entityname varchar(30), classname varchar(256), persistent smallint not null default 1, description varchar(256), mainobject smallint not null default 0, uniqueidname varchar(30), rowstamp bigint);
create table maxattribute (objectname varchar(30) not null, attributename varchar(50) not null, columnname varchar(50), maxtype varchar(20) not null default 'ALN', length integer not null default 254, scale integer not null default 0, required smallint not null default 0, persistent smallint not null default 1, classname varchar(256), domainid varchar(30), defaultvalue varchar(254), title varchar(80), remarks varchar(512), attributeno integer, rowstamp bigint, primary key (objectname, attributename));
create table maxrelationship (name varchar(50) not null, parent varchar(30) not null, child varchar(30) not null, whereclause varchar(4000), remarks varchar(512), rowstamp bigint, primary key (parent, name));
create table maxdomain (domainid varchar(30) primary key, domaintype varchar(20), maxtype varchar(20), length integer, description varchar(256));
create table alndomain (domainid varchar(30) not null, value varchar(254) not null, description varchar(256), alndomainid bigint, rowstamp bigint, primary key (domainid, value));
create table synonymdomain (domainid varchar(30) not null, maxvalue varchar(50) not null, value varchar(50) not null, description varchar(256), defaults smallint not null default 0, synonymdomainid bigint, rowstamp bigint, primary key (domainid, value));
create table maxtabledomain (domainid varchar(30) primary key, objectname varchar(30), validtnwhereclause varchar(4000), listwhereclause varchar(4000));

-- config tables
create table maxservice (servicename varchar(18) primary key, classname varchar(256) not null, description varchar(100), active smallint not null default 1);
create table maxprop (propname varchar(50) primary key, description varchar(256), maxtype varchar(20) default 'ALN', propdefault varchar(4000), maxpropid bigint, rowstamp bigint);
create table maxpropvalue (propname varchar(50) primary key, servername varchar(100) default 'COMMON', propvalue varchar(4000), maxpropvalueid bigint, rowstamp bigint);
create table maxvars (varname varchar(18) not null, varvalue varchar(254), siteid varchar(8), orgid varchar(8), rowstamp bigint);
create table maxmessages (msggroup varchar(30) not null, msgkey varchar(50) not null, value varchar(4000), displaymethod varchar(10) default 'MSGBOX', maxmessagesid bigint, rowstamp bigint, primary key (msggroup, msgkey));
create table crontaskdef (crontaskname varchar(18) primary key, classname varchar(256) not null, description varchar(100));
create table crontaskinstance (crontaskname varchar(18) not null, instancename varchar(50) not null, schedule varchar(100), runasuserid varchar(30), active smallint not null default 0, description varchar(100), crontaskinstanceid bigint, primary key (crontaskname, instancename));
create table crontaskparam (crontaskname varchar(18) not null, instancename varchar(50) not null, parameter varchar(50) not null, value varchar(4000), primary key (crontaskname, instancename, parameter));
create table language (languagecode varchar(4) primary key, description varchar(100), baselanguage smallint not null default 0, enabled smallint not null default 1);

-- host business tables
create table person (personid varchar(30) primary key, displayname varchar(62), firstname varchar(30), lastname varchar(30), primaryemail varchar(100), language varchar(4), status varchar(20) default 'ACTIVE', personuid bigint, rowstamp bigint);
create table maxuser (userid varchar(30) primary key, loginid varchar(50) not null unique, personid varchar(30), status varchar(20) not null default 'ACTIVE', defsite varchar(8), password varchar(128), maxuserid bigint, rowstamp bigint);
create table maxgroup (groupname varchar(30) primary key, description varchar(100), maxgroupid bigint, rowstamp bigint);
create table groupuser (groupname varchar(30) not null, userid varchar(30) not null, groupuserid bigint, rowstamp bigint, primary key (groupname, userid));
create table maxapps (app varchar(10) primary key, description varchar(100), maintbname varchar(30), apptype varchar(10), maxappsid bigint, rowstamp bigint);
create table applicationauth (groupname varchar(30) not null, app varchar(10) not null, optionname varchar(25) not null, applicationauthid bigint, rowstamp bigint, primary key (groupname, app, optionname));

create trigger person_rowstamp before insert or update on person for each row execute function set_rowstamp();
create trigger maxuser_rowstamp before insert or update on maxuser for each row execute function set_rowstamp();
create trigger maxgroup_rowstamp before insert or update on maxgroup for each row execute function set_rowstamp();
create trigger groupuser_rowstamp before insert or update on groupuser for each row execute function set_rowstamp();

-- seeds: the base language, the system user and its group
insert into language (languagecode, description, baselanguage, enabled) values ('EN', 'English', 1, 1);
insert into person (personid, displayname, language, personuid) values ('MAXADMIN', 'System Administrator', 'EN', nextval('maxseq'));
insert into maxuser (userid, loginid, personid, status, password, maxuserid) values ('MAXADMIN', 'maxadmin', 'MAXADMIN', 'ACTIVE', 'maxadmin', nextval('maxseq'));
insert into maxgroup (groupname, description, maxgroupid) values ('MAXADMIN', 'Administrators', nextval('maxseq'));
insert into groupuser (groupname, userid, groupuserid) values ('MAXADMIN', 'MAXADMIN', nextval('maxseq'));
