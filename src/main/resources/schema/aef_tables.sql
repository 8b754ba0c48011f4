-- Tables of the finance archive: the archive schemes and one log row per archive run.
create table t_aef_archivescheme (
    fid bigint primary key,
    fnumber varchar(50),
    fname varchar(200),
    farchivetype varchar(20),
    fenable char(1)
);
create table t_aef_archive_log (
    fid bigint auto_increment primary key,
    fschemeid bigint,
    forgid bigint,
    fexetime timestamp,
    ftype char(1),
    fcount int
);
