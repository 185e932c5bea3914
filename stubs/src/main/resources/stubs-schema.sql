-- The host stand-in's own system schema (PostgreSQL): the data dictionary, the config tables and the
-- host business tables that the add-on reads or writes. Created by MXServer when maxobject is missing.
-- Every business table keeps a ROWSTAMP, set from one sequence on each insert and update: the event trigger
-- below gives each table created or altered with a rowstamp column (also the add-on's) a set_rowstamp trigger,
-- so direct JDBC writes and the Mbo framework's writes stamp alike. Unique ids and autokeys come from maxseq.
create sequence maxseq;
create sequence rowstampseq;
create or replace function set_rowstamp() returns trigger as $$ begin new.rowstamp := nextval('rowstampseq'); return new; end $$ language plpgsql;
create or replace function add_rowstamp_trigger() returns event_trigger as $$ declare r record; begin for r in select distinct c.oid, c.relname from pg_event_trigger_ddl_commands() d join pg_class c on c.oid = d.objid where d.object_type = 'table' and c.relkind = 'r' and exists (select 1 from pg_attribute a where a.attrelid = c.oid and a.attname = 'rowstamp' and not a.attisdropped) and not exists (select 1 from pg_trigger t where t.tgrelid = c.oid and t.tgname = c.relname || '_rowstamp') loop execute format('create trigger %I before insert or update on %s for each row execute function set_rowstamp()', r.relname || '_rowstamp', r.oid::regclass); end loop; end $$ language plpgsql;
create event trigger rowstamp_triggers on ddl_command_end when tag in ('CREATE TABLE', 'ALTER TABLE') execute function add_rowstamp_trigger();

-- data dictionary
create table maxobject (objectname varchar(30) primary key, entityname varchar(30), classname varchar(256), persistent smallint not null default 1, description varchar(256), mainobject smallint not null default 0, uniqueidname varchar(30), rowstamp bigint);
create table maxattribute (objectname varchar(30) not null, attributename varchar(50) not null, columnname varchar(50), maxtype varchar(20) not null default 'ALN', length integer not null default 254, scale integer not null default 0, required smallint not null default 0, persistent smallint not null default 1, classname varchar(256), domainid varchar(30), defaultvalue varchar(254), title varchar(80), remarks varchar(512), attributeno integer, autokeyname varchar(40), rowstamp bigint, primary key (objectname, attributename));
create table maxrelationship (name varchar(50) not null, parent varchar(30) not null, child varchar(30) not null, whereclause varchar(4000), remarks varchar(512), rowstamp bigint, primary key (parent, name));
create table maxdomain (domainid varchar(30) primary key, domaintype varchar(20), maxtype varchar(20), length integer, description varchar(256));
create table alndomain (domainid varchar(30) not null, value varchar(254) not null, description varchar(256), alndomainid bigint, rowstamp bigint, primary key (domainid, value));
create table synonymdomain (domainid varchar(30) not null, maxvalue varchar(50) not null, value varchar(50) not null, description varchar(256), defaults smallint not null default 0, synonymdomainid bigint, rowstamp bigint, primary key (domainid, value));
create table maxlookupmap (target varchar(30) not null, lookupattr varchar(50) not null, source varchar(30) not null, targetattr varchar(50) not null, sourcekey varchar(50) not null, seqnum integer not null default 1, primary key (target, lookupattr, source, targetattr));
create table maxtabledomain (domainid varchar(30) primary key, objectname varchar(30), validtnwhereclause varchar(4000), listwhereclause varchar(4000));

-- config tables
create table maxservice (servicename varchar(18) primary key, classname varchar(256) not null, description varchar(100), active smallint not null default 1);
create table maxprop (propname varchar(50) primary key, description varchar(256), maxtype varchar(20) default 'ALN', propdefault varchar(4000), maxpropid bigint, rowstamp bigint);
create table maxpropvalue (propname varchar(50) primary key, servername varchar(100) default 'COMMON', propvalue varchar(4000), maxpropvalueid bigint, rowstamp bigint);
create table maxvars (varname varchar(18) not null, varvalue varchar(254), siteid varchar(8), orgid varchar(8), rowstamp bigint);
create table maxmessages (msggroup varchar(30) not null, msgkey varchar(50) not null, msgid varchar(20), value varchar(4000), displaymethod varchar(10) default 'MSGBOX', maxmessagesid bigint, rowstamp bigint, primary key (msggroup, msgkey));
create table crontaskdef (crontaskname varchar(18) primary key, classname varchar(256) not null, description varchar(100));
create table crontaskinstance (crontaskname varchar(18) not null, instancename varchar(50) not null, schedule varchar(100), runasuserid varchar(30), active smallint not null default 0, description varchar(100), lastrun timestamp, crontaskinstanceid bigint, primary key (crontaskname, instancename));
create table crontaskparam (crontaskname varchar(18) not null, instancename varchar(50) not null, parameter varchar(50) not null, value varchar(4000), primary key (crontaskname, instancename, parameter));
create table language (languagecode varchar(4) primary key, maxlangcode varchar(4) generated always as (languagecode) stored, description varchar(100), baselanguage smallint not null default 0, enabled smallint not null default 1);

-- host business tables
create table person (personid varchar(30) primary key, displayname varchar(62), firstname varchar(30), lastname varchar(30), primaryemail varchar(100), language varchar(4), locale varchar(10), timezone varchar(50), caltype varchar(20), status varchar(20) default 'ACTIVE', personuid bigint, rowstamp bigint);
create table maxuser (userid varchar(30) primary key, loginid varchar(50) not null unique, personid varchar(30), status varchar(20) not null default 'ACTIVE', defsite varchar(8), storeroomsite varchar(8), password varchar(128), pwexpiration timestamp, maxuserid bigint, rowstamp bigint);
create table maxgroup (groupname varchar(30) primary key, description varchar(100), maxgroupid bigint, rowstamp bigint);
create table groupuser (groupname varchar(30) not null, userid varchar(30) not null, groupuserid bigint, rowstamp bigint, primary key (groupname, userid));
create table maxapps (app varchar(10) primary key, description varchar(100), maintbname varchar(30), apptype varchar(10), originalapp varchar(10), maxappsid bigint, rowstamp bigint);
create table maxintobjdetail (intobjectname varchar(20) not null, objectname varchar(30) not null, parentobjid bigint, maxintobjdetailid bigint primary key, rowstamp bigint);
create table site (siteid varchar(8) primary key, orgid varchar(8), description varchar(100), active smallint not null default 1, siteuid bigint, rowstamp bigint);
create table applicationauth (groupname varchar(30) not null, app varchar(10) not null, optionname varchar(25) not null, applicationauthid bigint, rowstamp bigint, primary key (groupname, app, optionname));
create table labor (laborid bigint primary key, laborcode varchar(30) not null, orgid varchar(8), personid varchar(30), rowstamp bigint);
create table locations (locationsid bigint primary key, location varchar(50) not null, siteid varchar(8), description varchar(100), type varchar(20), status varchar(20), rowstamp bigint);
create table item (itemid bigint primary key, itemnum varchar(30) not null, itemsetid varchar(8), description varchar(100), rotating smallint not null default 0, rowstamp bigint);
create table asset (assetuid bigint primary key, assetnum varchar(25) not null, siteid varchar(8), orgid varchar(8), location varchar(50), itemnum varchar(30), description varchar(100), serialnum varchar(64), status varchar(20), statusdate timestamp, changedate timestamp, changeby varchar(30), rowstamp bigint);
create table assetusercust (assetusercustid bigint primary key, assetnum varchar(25) not null, siteid varchar(8), personid varchar(30) not null, isuser smallint not null default 0, iscustodian smallint not null default 0, rowstamp bigint);
create table lbslocation (lbslocationid bigint primary key, refobject varchar(30), key1 varchar(30), key2 varchar(30), longitude float, latitude float, altitude float, locationaccuracy float, altitudeaccuracy float, heading float, speed float, lastupdate timestamp, rowstamp bigint);
create table sr (ticketuid bigint primary key, ticketid varchar(10) not null, class varchar(16) default 'SR', description varchar(100), description_longdescription text, affectedperson varchar(30), reportedbyid varchar(30), source varchar(20), status varchar(20), reportdate timestamp default now(), rowstamp bigint);
create table query (queryid bigint primary key, app varchar(10), clausename varchar(40) not null, owner varchar(30), description varchar(100), clause text, ispublic smallint not null default 0, rowstamp bigint);
create table report (reportid bigint primary key, reportname varchar(255) not null, appname varchar(10), description varchar(255), rowstamp bigint);
create table condition (conditionid bigint primary key, conditionnum varchar(25) not null unique, description varchar(100), type varchar(20), expression text, classname varchar(256), rowstamp bigint);
create table doctypes (doctypesid bigint primary key, doctype varchar(16) not null, description varchar(100), defaultfilepath varchar(254), rowstamp bigint);
create table appdoctype (appdoctypeid bigint primary key, app varchar(10) not null, doctype varchar(16) not null, rowstamp bigint);
create table docinfo (docinfoid bigint primary key, document varchar(20), description varchar(254), doctype varchar(16), app varchar(10), urltype varchar(20), urlname varchar(256), newurlname varchar(256), weburl varchar(256), createdate timestamp, changedate timestamp, changeby varchar(30), rowstamp bigint);
create table doclinks (doclinksid bigint primary key, ownertable varchar(30) not null, ownerid bigint not null, docinfoid bigint not null, doctype varchar(16), document varchar(20), app varchar(10), weburl varchar(256), changeby varchar(30), changedate timestamp, rowstamp bigint);
create table imglib (imglibid bigint primary key, refobject varchar(30), refobjectid bigint, imagename varchar(256), mimetype varchar(100), image bytea, rowstamp bigint);
create table commtemplate (commtemplateid bigint primary key, templateid varchar(20) not null unique, objectname varchar(30), description varchar(100), subject varchar(255), message text, sendfrom varchar(100), replyto varchar(100), status varchar(20) default 'INACTIVE', rowstamp bigint);
create table commtmpltsendto (commtmpltsendtoid bigint primary key, templateid varchar(20) not null, type varchar(20) not null, sendtovalue varchar(255) not null, sendto smallint not null default 0, cc smallint not null default 0, bcc smallint not null default 0, rowstamp bigint);
create table wfprocess (wfprocessid bigint primary key, processname varchar(20) not null, processrev integer not null default 1, description varchar(100), objectname varchar(30), enabled smallint not null default 0, active smallint not null default 0, rowstamp bigint);
create table wfnode (wfnodeid bigint primary key, processname varchar(20) not null, processrev integer not null, nodeid integer not null, nodetype varchar(20) not null, title varchar(50), rowstamp bigint);
create table wftask (wftaskid bigint primary key, processname varchar(20) not null, processrev integer not null, nodeid integer not null, assigncode varchar(30), description varchar(100), displayone smallint not null default 0, rowstamp bigint);
create table wfaction (wfactionid bigint primary key, actionid integer not null, processname varchar(20) not null, processrev integer not null, ownernodeid integer not null, membernodeid integer not null, ispositive smallint not null default 1, instruction varchar(100), sequence integer, rowstamp bigint);
create table wfinstance (wfid bigint primary key, processname varchar(20) not null, processrev integer not null, ownertable varchar(30), ownerid bigint, active smallint not null default 1, startdate timestamp, rowstamp bigint);
create table wfassignment (assignid bigint primary key, wfid bigint not null, processname varchar(20), processrev integer, nodeid integer, assigncode varchar(30), assignstatus varchar(20), ownertable varchar(30), ownerid bigint, description varchar(100), startdate timestamp, rowstamp bigint);
create table wftransaction (wftransactionid bigint primary key, wfid bigint not null, nodeid integer, actionid integer, assignid bigint, transtype varchar(20), memo varchar(254), personid varchar(30), transdate timestamp, rowstamp bigint);
create view maxattributecfg as select * from maxattribute;

-- seeds: the base language, the system user and its group
insert into language (languagecode, description, baselanguage, enabled) values ('EN', 'English', 1, 1);
insert into person (personid, displayname, language, personuid) values ('MAXADMIN', 'System Administrator', 'EN', nextval('maxseq'));
insert into maxuser (userid, loginid, personid, status, password, maxuserid) values ('MAXADMIN', 'maxadmin', 'MAXADMIN', 'ACTIVE', 'maxadmin', nextval('maxseq'));
insert into maxgroup (groupname, description, maxgroupid) values ('MAXADMIN', 'Administrators', nextval('maxseq'));
insert into groupuser (groupname, userid, groupuserid) values ('MAXADMIN', 'MAXADMIN', nextval('maxseq'));

-- the host's objects over these tables (classname null: the generic set); their attributes come from the
-- table columns, YORN where the column is smallint
insert into maxobject (objectname, entityname, classname, persistent, uniqueidname, description) values
  ('MAXOBJECT', 'MAXOBJECT', null, 1, null, 'Objects'),
  ('MAXATTRIBUTE', 'MAXATTRIBUTE', null, 1, null, 'Attributes'),
  ('MAXRELATIONSHIP', 'MAXRELATIONSHIP', null, 1, null, 'Relationships'),
  ('ALNDOMAIN', 'ALNDOMAIN', null, 1, null, 'ALN domain values'),
  ('SYNONYMDOMAIN', 'SYNONYMDOMAIN', null, 1, null, 'Synonym domain values'),
  ('MAXPROP', 'MAXPROP', 'psdi.app.system.MaxPropSet', 1, null, 'System properties'),
  ('MAXPROPVALUE', 'MAXPROPVALUE', 'psdi.app.system.MaxPropValueSet', 1, null, 'System property values'),
  ('LANGUAGE', 'LANGUAGE', null, 1, null, 'Languages'),
  ('PERSON', 'PERSON', null, 1, 'PERSONUID', 'People'),
  ('MAXUSER', 'MAXUSER', 'psdi.app.signature.MaxUserSet', 1, null, 'Users'),
  ('MAXGROUP', 'MAXGROUP', null, 1, null, 'Security groups'),
  ('GROUPUSER', 'GROUPUSER', null, 1, null, 'Users of a group'),
  ('MAXAPPS', 'MAXAPPS', null, 1, null, 'Applications'),
  ('APPLICATIONAUTH', 'APPLICATIONAUTH', null, 1, null, 'Application rights of groups');
insert into maxrelationship (name, parent, child, whereclause) values
  ('PERSON', 'MAXUSER', 'PERSON', 'personid = :personid'),
  ('GROUPUSER', 'MAXUSER', 'GROUPUSER', 'userid = :userid'),
  ('MAXUSER', 'PERSON', 'MAXUSER', 'personid = :personid'),
  ('MAXUSER', 'GROUPUSER', 'MAXUSER', 'userid = :userid'),
  ('MAXGROUP', 'GROUPUSER', 'MAXGROUP', 'groupname = :groupname'),
  ('GROUPUSER', 'MAXGROUP', 'GROUPUSER', 'groupname = :groupname'),
  ('APPLICATIONAUTH', 'MAXGROUP', 'APPLICATIONAUTH', 'groupname = :groupname'),
  ('MAXPROPGLOB', 'MAXPROP', 'MAXPROPVALUE', 'propname = :propname'),
  ('MAXPROPVALUE', 'MAXPROP', 'MAXPROPVALUE', 'propname = :propname'),
  ('MAXATTRIBUTE', 'MAXOBJECT', 'MAXATTRIBUTE', 'objectname = :objectname'),
  ('MAXRELATIONSHIP', 'MAXOBJECT', 'MAXRELATIONSHIP', 'parent = :objectname');

insert into maxobject (objectname, entityname, classname, persistent, uniqueidname, description) values
  ('MAXATTRIBUTECFG', 'MAXATTRIBUTECFG', null, 1, null, 'Attributes (configuration)'),
  ('CRONTASKINSTANCE', 'CRONTASKINSTANCE', null, 1, null, 'Cron task instances'),
  ('LABOR', 'LABOR', null, 1, null, 'Labor'),
  ('LOCATIONS', 'LOCATIONS', null, 1, null, 'Locations'),
  ('SITE', 'SITE', null, 1, 'SITEUID', 'Sites'),
  ('ITEM', 'ITEM', null, 1, null, 'Items'),
  ('ASSET', 'ASSET', null, 1, 'ASSETUID', 'Assets'),
  ('ASSETUSERCUST', 'ASSETUSERCUST', null, 1, null, 'Asset users and custodians'),
  ('LBSLOCATION', 'LBSLOCATION', null, 1, null, 'Location-based service positions'),
  ('SR', 'SR', null, 1, 'TICKETUID', 'Service requests'),
  ('QUERY', 'QUERY', null, 1, null, 'Saved queries'),
  ('REPORT', 'REPORT', null, 1, null, 'Reports'),
  ('CONDITION', 'CONDITION', null, 1, null, 'Conditions'),
  ('DOCTYPES', 'DOCTYPES', null, 1, null, 'Document types'),
  ('APPDOCTYPE', 'APPDOCTYPE', null, 1, null, 'Document types of applications'),
  ('DOCINFO', 'DOCINFO', 'psdi.app.doclink.DocinfoSet', 1, null, 'Documents'),
  ('DOCLINKS', 'DOCLINKS', 'psdi.app.doclink.DoclinksSet', 1, null, 'Attachments'),
  ('IMGLIB', 'IMGLIB', null, 1, null, 'Images'),
  ('COMMTEMPLATE', 'COMMTEMPLATE', 'psdi.common.commtmplt.CommTemplateSet', 1, null, 'Communication templates'),
  ('COMMTMPLTSENDTO', 'COMMTMPLTSENDTO', null, 1, null, 'Recipients of communication templates'),
  ('WFPROCESS', 'WFPROCESS', null, 1, null, 'Workflow processes'),
  ('WFNODE', 'WFNODE', null, 1, null, 'Workflow nodes'),
  ('WFTASK', 'WFTASK', null, 1, null, 'Workflow task nodes'),
  ('WFACTION', 'WFACTION', 'psdi.workflow.WFActionSet', 1, null, 'Workflow actions'),
  ('WFINSTANCE', 'WFINSTANCE', null, 1, 'WFID', 'Workflow instances'),
  ('WFASSIGNMENT', 'WFASSIGNMENT', 'psdi.workflow.WFAssignmentSet', 1, 'ASSIGNID', 'Workflow assignments'),
  ('WFTRANSACTION', 'WFTRANSACTION', null, 1, null, 'Workflow transactions'),
  ('INITIATEWORKFLOW', null, 'psdi.workflow.virtual.InitiateWorkflowMboSet', 0, null, 'Start of a workflow process');
insert into maxattribute (objectname, attributename, maxtype, length, persistent, domainid, defaultvalue, autokeyname) values
  ('ASSET', 'ASSETNUM', 'UPPER', 25, 1, null, null, 'ASSETNUM'),
  ('ASSET', 'STATUS', 'UPPER', 20, 1, 'LOCASSETSTATUS', null, null),
  ('SR', 'TICKETID', 'UPPER', 10, 1, null, null, 'TICKETID'),
  ('SR', 'STATUS', 'UPPER', 20, 1, 'SRSTATUS', 'NEW', null),
  ('INITIATEWORKFLOW', 'PROCESSNAME', 'UPPER', 20, 0, null, null, null),
  ('MAXPROP', 'DISPPROPVALUE', 'ALN', 4000, 0, null, null, null),
  ('MAXPROPVALUE', 'DISPPROPVALUE', 'ALN', 4000, 0, null, null, null);
insert into maxrelationship (name, parent, child, whereclause) values
  ('LABOR', 'PERSON', 'LABOR', 'personid = :personid'),
  ('ASSETUSERCUST', 'ASSET', 'ASSETUSERCUST', 'assetnum = :assetnum and siteid = :siteid'),
  ('DOCLINKS', 'ASSET', 'DOCLINKS', 'ownertable = ''ASSET'' and ownerid = :assetuid'),
  ('DOCLINKS', 'SR', 'DOCLINKS', 'ownertable = ''SR'' and ownerid = :ticketuid'),
  ('INITIATEWORKFLOW', 'SR', 'INITIATEWORKFLOW', ''),
  ('INITIATEWORKFLOW', 'ASSET', 'INITIATEWORKFLOW', ''),
  ('DOCINFO', 'DOCLINKS', 'DOCINFO', 'docinfoid = :docinfoid'),
  ('COMMTMPLTSENDTO', 'COMMTEMPLATE', 'COMMTMPLTSENDTO', 'templateid = :templateid'),
  ('TASK', 'WFNODE', 'WFTASK', 'processname = :processname and processrev = :processrev and nodeid = :nodeid'),
  ('WFACTION', 'WFNODE', 'WFACTION', 'processname = :processname and processrev = :processrev and ownernodeid = :nodeid'),
  ('WFASSIGNMENT', 'WFINSTANCE', 'WFASSIGNMENT', 'wfid = :wfid');
insert into synonymdomain (domainid, maxvalue, value, description, defaults, synonymdomainid) values
  ('LOCASSETSTATUS', 'OPERATING', 'OPERATING', 'Operating', 1, nextval('maxseq')),
  ('LOCASSETSTATUS', 'NOT READY', 'NOT READY', 'Not ready', 1, nextval('maxseq')),
  ('LOCASSETSTATUS', 'DECOMMISSIONED', 'DECOMMISSIONED', 'Decommissioned', 1, nextval('maxseq')),
  ('LOCTYPE', 'OPERATING', 'OPERATING', 'Operating location', 1, nextval('maxseq')),
  ('URLTYPE', 'FILE', 'FILE', 'Attached file', 1, nextval('maxseq')),
  ('URLTYPE', 'URL', 'URL', 'Web address', 1, nextval('maxseq')),
  ('MAXUSERSTATUS', 'ACTIVE', 'ACTIVE', 'Active', 1, nextval('maxseq')),
  ('MAXUSERSTATUS', 'INACTIVE', 'INACTIVE', 'Inactive', 1, nextval('maxseq')),
  ('MAXUSERSTATUS', 'BLOCKED', 'BLOCKED', 'Blocked', 1, nextval('maxseq')),
  ('SRSTATUS', 'NEW', 'NEW', 'New', 1, nextval('maxseq')),
  ('SRSTATUS', 'QUEUED', 'QUEUED', 'Queued', 1, nextval('maxseq')),
  ('SRSTATUS', 'INPROG', 'INPROG', 'In progress', 1, nextval('maxseq')),
  ('SRSTATUS', 'CLOSED', 'CLOSED', 'Closed', 1, nextval('maxseq'));
insert into maxlookupmap (target, lookupattr, source, targetattr, sourcekey) values
  ('ASSET', 'STATUS', 'SYNONYMDOMAIN', 'STATUS', 'VALUE'),
  ('SR', 'STATUS', 'SYNONYMDOMAIN', 'STATUS', 'VALUE');
-- the host's own apps that change assets, service requests, users and security groups
insert into maxapps (app, description, maintbname, apptype, maxappsid) values
  ('ASSET', 'Assets', 'ASSET', 'RUN', nextval('maxseq')),
  ('SR', 'Service Requests', 'SR', 'RUN', nextval('maxseq')),
  ('USER', 'Users', 'MAXUSER', 'RUN', nextval('maxseq')),
  ('SECURGROUP', 'Security Groups', 'MAXGROUP', 'RUN', nextval('maxseq'));

-- the host services the add-on looks up
insert into maxservice (servicename, classname, description) values
  ('MAXVARS', 'psdi.server.MaxVarService', 'Variables'),
  ('SECURITY', 'psdi.security.SecurityService', 'Security'),
  ('SIGNATURE', 'psdi.app.signature.SignatureService', 'Signatures'),
  ('APPSETUP', 'psdi.app.appsetup.AppSetupService', 'Application setup'),
  ('BIRTREPORT', 'com.ibm.tivoli.maximo.report.birt.admin.ReportAdminService', 'Reports');

-- the texts of the stand-in's own messages and of the host's messages that the add-on shows
insert into maxmessages (msggroup, msgkey, value) values
  ('access', 'invaliduser', 'User {0} does not exist.'),
  ('access', 'notconnected', 'The session is not connected.'),
  ('access', 'readonly', 'The field {0} is read-only.'),
  ('commtmplt', 'invalidsendtotype', 'Recipient type {0} is not supported.'),
  ('condition', 'nocondition', 'Condition {0} does not exist.'),
  ('crontask', 'noinstance', 'Cron task instance {0}.{1} does not exist.'),
  ('crontask', 'paramNotInteger', 'Parameter {0} is not an integer: {1}.'),
  ('crontask', 'runfailed', 'Cron task instance {0}.{1} failed.'),
  ('doclink', 'noowner', 'Documents can only be linked to a record.'),
  ('doclink', 'errordoclinkinvalidextension', 'Files of type {0} cannot be attached; the allowed types are {1}.'),
  ('doclink', 'notAuthorized', 'You are not authorized to attach this document.'),
  ('iface', 'SKIP_TRANSACTION', 'The transaction is skipped.'),
  ('jspmessages', 'maxfilesizeexceeded', 'The file is larger than {0} MB.'),
  ('jspmessages', 'nouploadfile', 'No file was uploaded.'),
  ('jspmessages', 'uploadfailed', 'The upload failed: {0}'),
  ('reports', 'noreport', 'Report {0} of application {1} does not exist.'),
  ('reports', 'noreportengine', 'No report engine runs in this server.'),
  ('system', 'AdminOnThis', 'This server is in admin mode and takes no logins.'),
  ('system', 'activedirectorysynchronizer02', 'The user does not exist.'),
  ('system', 'classinit', 'A class could not be initialised.'),
  ('system', 'classnotfound', 'A class could not be found.'),
  ('system', 'conditionClassError', 'Condition class {0} could not be used.'),
  ('system', 'conditionError', 'Condition {0} could not be evaluated: {1}'),
  ('system', 'error', 'An error occurred.'),
  ('system', 'invaliddate', '{0} is not a valid date.'),
  ('system', 'invalidstatus', '{0} is not a valid status of {1}.'),
  ('system', 'invalidyorn', '{0} takes Y or N, not {1}.'),
  ('system', 'major', 'A major error occurred.'),
  ('system', 'maxlength', '{0} is longer than {1} characters.'),
  ('system', 'noattribute', 'Attribute {0} does not exist on {1}.'),
  ('system', 'noParent', 'The control has no parent control.'),
  ('system', 'noParentMbo', 'The parent control has no current record.'),
  ('system', 'nolistener', 'No listener {1} is registered on {0}.'),
  ('system', 'NoLogin', 'The user name or password is not valid.'),
  ('system', 'norelatedmbo', 'No related record holds {0}.'),
  ('system', 'norelationship', 'Relationship {0} does not exist on {1}.'),
  ('system', 'noservice', 'Service {0} is not running.'),
  ('system', 'nosynonym', 'Domain {0} has no synonym for {1}.'),
  ('system', 'notmboset', 'The class registered for an object is not a set.'),
  ('system', 'notnumeric', '{0} takes a number, not {1}.'),
  ('system', 'notvalid', '{0} is not a valid value of {1}.'),
  ('system', 'null', '{0} is required on {1}.'),
  ('system', 'remoteError', 'A remote call failed.'),
  ('system', 'remoteexception', 'A remote call failed.'),
  ('system', 'rowgone', 'The {0} record {1} was changed or deleted by another user.'),
  ('system', 'savechanges', 'Do you want to save your changes?'),
  ('system', 'saverecord', 'The record has been saved.'),
  ('system', 'sql', 'A database error occurred: {0}'),
  ('system', 'txnvalidate', 'The transaction did not validate.'),
  ('system', 'unknownobject', 'Object {0} does not exist.'),
  ('workflow', 'actionNotOfNode', 'Action {0} does not leave node {1}.'),
  ('workflow', 'assignmentNotActive', 'Assignment {0} is not active.'),
  ('workflow', 'noActiveProcess', 'Process {0} has no active revision.'),
  ('workflow', 'noNode', 'Process {0} has no node {1}.'),
  ('workflow', 'noProcessToStart', 'No process can be started for this record.'),
  ('workflow', 'nodeNotSupported', 'Node type {0} of node {1} is not supported.');

-- a maxattribute row for every column of the host objects above that has none, typed as MaximoDD types columns
insert into maxattribute (objectname, attributename, columnname, maxtype, length, scale, persistent)
  select o.objectname, upper(c.column_name), upper(c.column_name),
    case when c.data_type in ('smallint', 'boolean') then 'YORN' when c.data_type = 'integer' then 'INTEGER'
      when c.data_type = 'bigint' then 'BIGINT' when c.data_type = 'numeric' then 'DECIMAL'
      when c.data_type in ('real', 'double precision') then 'FLOAT' when c.data_type = 'date' then 'DATE'
      when c.data_type like 'timestamp%' then 'DATETIME' when c.data_type like 'time%' then 'TIME'
      when c.data_type = 'bytea' then 'BLOB' when c.data_type = 'text' then 'CLOB' else 'ALN' end,
    coalesce(c.character_maximum_length, 0), coalesce(c.numeric_scale, 0), 1
  from maxobject o join information_schema.columns c on c.table_schema = current_schema() and c.table_name = lower(o.entityname)
  where o.persistent = 1 and not exists (select 1 from maxattribute a where a.objectname = o.objectname
    and upper(coalesce(a.columnname, a.attributename)) = upper(c.column_name));
