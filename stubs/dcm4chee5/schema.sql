-- Stand-in for the dcm4chee 5 archive database: the tables and columns that the plug-in's entities map.
-- Both MariaDB/MySQL and PostgreSQL take this file.
DROP TABLE IF EXISTS location;
DROP TABLE IF EXISTS instance;
DROP TABLE IF EXISTS series;
DROP TABLE IF EXISTS study;
DROP TABLE IF EXISTS patient;
DROP TABLE IF EXISTS patient_id;
DROP TABLE IF EXISTS person_name;

CREATE TABLE person_name (
    pk INTEGER NOT NULL PRIMARY KEY,
    family_name VARCHAR(255),
    given_name VARCHAR(255),
    middle_name VARCHAR(255),
    name_prefix VARCHAR(255),
    name_suffix VARCHAR(255),
    i_family_name VARCHAR(255),
    i_given_name VARCHAR(255),
    i_middle_name VARCHAR(255),
    i_name_prefix VARCHAR(255),
    i_name_suffix VARCHAR(255),
    p_family_name VARCHAR(255),
    p_given_name VARCHAR(255),
    p_middle_name VARCHAR(255),
    p_name_prefix VARCHAR(255),
    p_name_suffix VARCHAR(255)
);

CREATE TABLE patient_id (
    pk INTEGER NOT NULL PRIMARY KEY,
    pat_id VARCHAR(255)
);

CREATE TABLE patient (
    pk INTEGER NOT NULL PRIMARY KEY,
    patient_id_fk INTEGER,
    pat_name_fk INTEGER
);

CREATE TABLE study (
    pk INTEGER NOT NULL PRIMARY KEY,
    study_iuid VARCHAR(255) NOT NULL,
    study_id VARCHAR(255),
    study_desc VARCHAR(255),
    study_date VARCHAR(255),
    study_time VARCHAR(255),
    accession_no VARCHAR(255),
    created_time TIMESTAMP NULL,
    patient_fk INTEGER,
    ref_phys_name_fk INTEGER
);

CREATE TABLE series (
    pk INTEGER NOT NULL PRIMARY KEY,
    study_fk INTEGER,
    src_aet VARCHAR(255),
    modality VARCHAR(255),
    series_iuid VARCHAR(255) NOT NULL,
    series_desc VARCHAR(255),
    series_no INTEGER
);

CREATE TABLE instance (
    pk INTEGER NOT NULL PRIMARY KEY,
    sop_cuid VARCHAR(255),
    sop_iuid VARCHAR(255) NOT NULL,
    inst_no INTEGER,
    series_fk INTEGER,
    num_frames INTEGER
);

CREATE TABLE location (
    pk INTEGER NOT NULL PRIMARY KEY,
    storage_id VARCHAR(255),
    instance_fk INTEGER,
    storage_path VARCHAR(255),
    tsuid VARCHAR(255)
);
