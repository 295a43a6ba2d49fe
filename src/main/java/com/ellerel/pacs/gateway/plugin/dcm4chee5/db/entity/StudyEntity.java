/*
 * Maps rows of the study table for reading; every @Column field is marked insertable=false and
 * updatable=false. A study points to one PatientEntity through patient_fk and one PersonNameEntity
 * through ref_phys_name_fk. It also holds its SeriesEntity rows, joined on their study_fk and
 * sorted by seriesNumber, and each series holds its instances. Dates and times are kept as raw
 * strings exactly as stored. Getters replace null with a default: -1 for the key, an empty string
 * for text, a fresh empty object for the patient and physician, and an empty set for the series.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

import java.util.Collections;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "study")
public class StudyEntity {

	@Id
	@Column(name = "pk", unique = true, insertable = false, updatable = false)
	private Integer pk = -1;

	@Column(name = "study_iuid", insertable = false, updatable = false)
	private String studyUID;

	@Column(name = "study_id", insertable = false, updatable = false)
	private String studyID;

	@Column(name = "study_desc", insertable = false, updatable = false)
	private String studyDescription;

	@Column(name = "study_date", insertable = false, updatable = false)
	private String studyDate;

	@Column(name = "study_time", insertable = false, updatable = false)
	private String studyTime;

	@Column(name = "accession_no", insertable = false, updatable = false)
	private String accessionNumber;

	@Column(name = "created_time", insertable = false, updatable = false)
	private String createdTime;

	@ManyToOne
	@JoinColumn(name = "patient_fk")
	private PatientEntity patient = new PatientEntity();

	/**
	 * Missing name rows are ignored rather than failing the load, which leaves the field null for
	 * getReferringPhysician to replace.
	 */
	@NotFound(action = NotFoundAction.IGNORE)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ref_phys_name_fk")
	private PersonNameEntity referringPhysician = new PersonNameEntity();

	@NotFound(action = NotFoundAction.IGNORE)
	@OneToMany
	@JoinColumn(name = "study_fk")
	@OrderBy("seriesNumber ASC")
	private Set<SeriesEntity> series = Collections.emptySet();

	@SuppressWarnings("unused")
	public StudyEntity() {
	}

	@SuppressWarnings("WeakerAccess")
	public Integer getPk() {
		if (pk == null) {
			return -1;
		}
		return pk;
	}

	@SuppressWarnings("unused")
	public void setPk(Integer pk) {
		this.pk = pk;
	}

	@SuppressWarnings("WeakerAccess")
	public String getStudyUID() {
		return CommonUtil.getStringVal(studyUID);
	}

	@SuppressWarnings("unused")
	public void setStudyUID(String studyUID) {
		this.studyUID = studyUID;
	}

	@SuppressWarnings("WeakerAccess")
	public String getStudyID() {
		return CommonUtil.getStringVal(studyID);
	}

	@SuppressWarnings("unused")
	public void setStudyID(String studyID) {
		this.studyID = studyID;
	}

	@SuppressWarnings("WeakerAccess")
	public String getStudyDescription() {
		return CommonUtil.getStringVal(studyDescription);
	}

	@SuppressWarnings("unused")
	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}

	@SuppressWarnings("WeakerAccess")
	public String getStudyDate() {
		return CommonUtil.getStringVal(studyDate);
	}

	@SuppressWarnings("unused")
	public void setStudyDate(String studyDate) {
		this.studyDate = studyDate;
	}

	@SuppressWarnings("WeakerAccess")
	public String getStudyTime() {
		return CommonUtil.getStringVal(studyTime);
	}

	@SuppressWarnings("unused")
	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}

	@SuppressWarnings("WeakerAccess")
	public String getAccessionNumber() {
		return CommonUtil.getStringVal(accessionNumber);
	}

	@SuppressWarnings("unused")
	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	@SuppressWarnings("WeakerAccess")
	public String getCreatedTime() {
		return CommonUtil.getStringVal(createdTime);
	}

	@SuppressWarnings("unused")
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	@SuppressWarnings("WeakerAccess")
	public PatientEntity getPatient() {
		// The placeholder is kept in the field, so repeated calls return the same object rather
		// than a new one each time.
		if (patient == null) {
			patient = new PatientEntity();
		}
		return patient;
	}

	@SuppressWarnings("unused")
	public void setPatient(PatientEntity patient) {
		this.patient = patient;
	}

	@SuppressWarnings("WeakerAccess")
	public Set<SeriesEntity> getSeries() {
		// As in SeriesEntity, the empty set is immutable: callers may read it but not add to it.
		if (series == null) {
			series = Collections.emptySet();
		}
		return series;
	}

	@SuppressWarnings("unused")
	public void setSeries(Set<SeriesEntity> series) {
		this.series = series;
	}

	@SuppressWarnings("WeakerAccess")
	public PersonNameEntity getReferringPhysician() {
		// Same as getPatient: a null physician is swapped for one empty PersonNameEntity that
		// later calls reuse.
		if (referringPhysician == null) {
			referringPhysician = new PersonNameEntity();
		}
		return referringPhysician;
	}

	@SuppressWarnings("unused")
	public void setReferringPhysician(PersonNameEntity referringPhysician) {
		this.referringPhysician = referringPhysician;
	}
}
