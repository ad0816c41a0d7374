-- Tables read and written by the data-access objects of org.renvivel.util.dal,
-- named as the code's own examples name them (database..table).

-- TransferRequestDAOSyb, ArchiveStatisticsDAOSyb
create table sara..transfer_requests (
	request_id varchar(64) not null primary key,
	file_id varchar(64) not null,
	file_name varchar(255) null,
	size bigint null,
	uncompressed_size bigint null,
	checksum varchar(64) null,
	compression_method varchar(32) null,
	transfer_method varchar(32) null,
	transfer_priority int null,
	transfer_catg varchar(32) null,
	dest_user varchar(64) null,
	dest_dir varchar(255) null,
	transfer_status int null,
	submission_time datetime not null,
	last_update_time datetime not null
);

-- ReplicationRequestDAOSyb
create table sara..replication_requests (
	file_id varchar(64) not null,
	file_version int null,
	disk_id varchar(128) null,
	submitter_id varchar(64) not null,
	submission_time datetime null,
	priority int null,
	status_id int null,
	last_update_time datetime null,
	message varchar(255) null
);

-- StagingTableWriterSyb: the active staging table of each process
create table sara..staging_tables (
	ods_table varchar(64) not null primary key,
	stagefeed_table varchar(64) not null,
	odsfeed_table varchar(64) null
);

-- ArchiveStatisticsDAOSyb: the stages a file passes through
create table sara..dts_files (
	file_id varchar(64) not null,
	ingestion_date datetime not null,
	file_size bigint null
);

create table sara..dts_files_pastage (
	file_id varchar(64) not null,
	ingestion_date datetime not null,
	file_size bigint null
);

create table sara..pa_files (
	file_id varchar(64) not null,
	ingestion_date datetime not null,
	file_size bigint null
);

create table sara..usb_disk_files (
	file_id varchar(64) not null,
	logical_name varchar(128) not null
);

-- NgasFileDAOSyb, datatransfer.NgasFileDAO, FileIngestionService
create table ngas..ngas_files (
	disk_id varchar(128) not null,
	file_name varchar(255) not null,
	file_id varchar(64) not null,
	format varchar(32) not null,
	file_size bigint not null,
	uncompressed_file_size bigint not null,
	compression varchar(32) null,
	ingestion_date datetime not null,
	ignore smallint null,
	checksum varchar(64) null,
	checksum_plugin varchar(64) null,
	file_version int default 1 not null,
	file_status varchar(8) null,
	creation_date datetime null,
	primary key (file_id, file_version, disk_id)
);

-- NgasFileSafeDAOSyb, ArchiveStatisticsDAOSyb
create table ngas..ngas_files_safe (
	file_id varchar(64) not null,
	file_version int null,
	ingestion_date datetime not null
);

-- NgasDiskDAOSyb
create table ngas..ngas_disks (
	disk_id varchar(128) not null primary key,
	archive varchar(64) not null,
	installation_date datetime not null,
	type varchar(64) not null,
	manufacturer varchar(64) null,
	logical_name varchar(128) not null,
	host_id varchar(32) null,
	slot_id varchar(32) null,
	mounted smallint null,
	mount_point varchar(128) null,
	number_of_files int not null,
	available_mb int not null,
	bytes_stored numeric(20, 0) not null,
	completed smallint not null,
	completion_date datetime null,
	checksum varchar(64) null,
	total_disk_write_time float null,
	last_check datetime null,
	last_host_id varchar(32) null
);

-- archive.DbTableNgasActiveNodesService: the active NGAS nodes
create table ngas..ngas_hosts (
	ngas_host varchar(64) not null,
	ngas_port int not null
);

-- MdFileDAOSyb
create table tempdb..mdfiles (
	file_id varchar(64) not null,
	diskname varchar(128) not null,
	fname varchar(255) null,
	fsize int null,
	status varchar(16) null,
	uncomp_fsize int null,
	compression varchar(32) null,
	format varchar(32) null
);

-- PackageService and its DAOs
create table archive..pkg_info (
	pkg_id int not null primary key,
	run_id varchar(64) not null,
	instrume varchar(32) not null,
	pkg_status varchar(8) not null,
	assoc_data varchar(255) null
);

create table archive..pkg_reports (
	pkg_id int not null,
	file_url varchar(255) not null,
	report image null
);

create table archive..pkg_files (
	pkg_id int not null,
	ingestion_date datetime null,
	acquisition_date datetime null,
	file_name varchar(255) not null,
	file_id varchar(64) null,
	file_path varchar(255) not null,
	file_type char(1) not null
);

create table archive..pkg_aux_files (
	pkg_id int not null,
	file_id varchar(64) not null,
	aux_file varchar(255) not null
);

-- PackageService.updateReleaseDates: columns in the order of its positional inserts
create table archive..rel_progs (
	prog_id varchar(64) not null,
	req_type varchar(8) not null,
	req_seconds int not null,
	req_id varchar(16) not null,
	media varchar(8) not null,
	status int not null
);

create table observations..rel_files (
	dp_id varchar(64) not null,
	rel_seconds int not null,
	prog_id varchar(64) not null
);

create table opc70..obs_runs (
	run_code varchar(64) not null,
	obs_mode varchar(8) not null
);

-- DataProductsDAOSyb, ArchiveStatisticsDAOSyb, PackageService
create table observations..data_products (
	dp_id varchar(64) not null primary key,
	cdbfile varchar(255) null,
	origfile varchar(255) null,
	mjd_obs float null,
	exp_start datetime null,
	rel_date datetime null,
	dp_cat varchar(32) null
);

-- PackageService.isHeaderToBeUpdated (owner dbcm)
create table dbcm.dp_tracking (
	dp_id varchar(64) not null,
	ingestion_date datetime not null,
	last_mod_date datetime not null,
	quality_flag int not null
);
