-- Stand-in for the dcm4chee 5 archive database: sample patients, studies, series, instances and their
-- locations in two storages (fs1, fs2: folders under stubs/dcm4chee5/storage). Runs after schema.sql.
INSERT INTO person_name (pk, family_name, given_name, middle_name, name_prefix, name_suffix, i_family_name, p_family_name) VALUES
    (1, 'Doe', 'John', 'A', NULL, NULL, NULL, NULL),
    (2, 'Smith', 'Anna', NULL, 'Mrs', NULL, NULL, NULL),
    (3, 'Doe', 'Jane', NULL, NULL, 'Jr', 'ドウ', 'どう'),
    (10, 'House', 'Gregory', NULL, 'Dr', NULL, NULL, NULL),
    (11, 'Wilson', 'James', NULL, 'Dr', NULL, NULL, NULL);

INSERT INTO patient_id (pk, pat_id) VALUES
    (1, 'PID-001'),
    (2, 'PID-002'),
    (3, 'PID-003');

INSERT INTO patient (pk, patient_id_fk, pat_name_fk) VALUES
    (1, 1, 1),
    (2, 2, 2),
    (3, 3, 3);

INSERT INTO study (pk, study_iuid, study_id, study_desc, study_date, study_time, accession_no, created_time, patient_fk, ref_phys_name_fk) VALUES
    (1, '1.2.3.1', 'S1001', 'CT Chest', '20240311', '101500', 'ACC-1001', '2024-03-11 10:20:00', 1, 10),
    (2, '1.2.3.2', 'S2001', 'MR Head', '20240115', '083000', 'ACC-2001', '2024-01-15 08:45:00', 2, 11),
    (3, '1.2.3.3', 'S3001', 'US Abdomen', '20231105', '141000', 'ACC-3001', '2023-11-05 14:30:00', 3, NULL),
    (4, '1.2.3.4', 'S1002', 'CR Hand', '20240311', '090000', 'ACC-1002', '2024-03-11 09:05:00', 1, NULL);

INSERT INTO series (pk, study_fk, src_aet, modality, series_iuid, series_desc, series_no) VALUES
    (1, 1, 'CT_SCANNER', 'CT', '1.2.3.1.1', 'Axial', 1),
    (2, 1, 'WORKSTATION', 'PR', '1.2.3.1.2', 'Presentation', 2),
    (3, 2, 'MR_SCANNER', 'MR', '1.2.3.2.1', 'T1 Sagittal', 1),
    (4, 3, 'US_CART', 'US', '1.2.3.3.1', 'Liver', 1),
    (5, 4, 'CR_ROOM', 'CR', '1.2.3.4.1', 'Left Hand', 1),
    (6, 2, 'MR_SCANNER', 'MR', '1.2.3.2.2', 'T2 Axial', 2);

INSERT INTO instance (pk, sop_cuid, sop_iuid, inst_no, series_fk, num_frames) VALUES
    (1, '1.2.840.10008.5.1.4.1.1.2', '1.2.3.1.1.1', 1, 1, 1),
    (2, '1.2.840.10008.5.1.4.1.1.2', '1.2.3.1.1.2', 2, 1, 1),
    (3, '1.2.840.10008.5.1.4.1.1.11.1', '1.2.3.1.2.1', 1, 2, NULL),
    (4, '1.2.840.10008.5.1.4.1.1.4', '1.2.3.2.1.1', 1, 3, 1),
    (5, '1.2.840.10008.5.1.4.1.1.6.1', '1.2.3.3.1.1', 1, 4, 30),
    (6, '1.2.840.10008.5.1.4.1.1.1', '1.2.3.4.1.1', 1, 5, 1),
    (7, '1.2.840.10008.5.1.4.1.1.4', '1.2.3.2.2.1', 1, 6, 1);

INSERT INTO location (pk, storage_id, instance_fk, storage_path, tsuid) VALUES
    (1, 'fs1', 1, '2024/03/11/1.2.3.1/1.2.3.1.1.1', '1.2.840.10008.1.2.1'),
    (2, 'fs1', 2, '2024/03/11/1.2.3.1/1.2.3.1.1.2', '1.2.840.10008.1.2.1'),
    (3, 'fs2', 3, '2024/03/11/1.2.3.1/1.2.3.1.2.1', '1.2.840.10008.1.2.1'),
    (4, 'fs2', 4, '2024/01/15/MR%20HEAD/1.2.3.2.1.1', '1.2.840.10008.1.2.4.70'),
    (5, 'fs1', 5, '2023/11/05/1.2.3.3/1.2.3.3.1.1', '1.2.840.10008.1.2.4.50'),
    (6, 'fs1', 6, '2024/03/11/1.2.3.4/1.2.3.4.1.1', '1.2.840.10008.1.2.1'),
    (7, 'fs2', 7, '2024/01/15/MR%20HEAD/1.2.3.2.2.1', '1.2.840.10008.1.2.4.70');
