/*
 * Maps rows of the series table for reading: every @Column field is marked insertable=false and
 * updatable=false, so Hibernate writes none of them back. A series links to its InstanceEntity
 * rows through series_fk, ordered by their instanceNumber property. Getters hide nulls: keys
 * become -1, text becomes an empty string via CommonUtil.getStringVal, the series number becomes 0
 * via CommonUtil.getIntVal, and a missing instance set becomes an empty set, so callers never need
 * a null check.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

import java.util.Collections;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "series")
public class SeriesEntity {

	@Id
	@Column(name = "pk", unique = true, insertable = false, updatable = false)
	private Integer pk;

	@Column(name = "study_fk", insertable = false, updatable = false)
	private Integer studyFk;

	@Column(name = "src_aet", insertable = false, updatable = false)
	private String sourceAE;

	@Column(name = "modality", insertable = false, updatable = false)
	private String modality;

	@Column(name = "series_iuid", insertable = false, updatable = false)
	private String seriesInstanceUID;

	@Column(name = "series_desc", insertable = false, updatable = false)
	private String seriesDescription;

	@Column(name = "series_no", insertable = false, updatable = false)
	private Integer seriesNumber;

	/**
	 * Join rows that cannot be resolved are ignored rather than failing the load. The initial
	 * Collections.emptySet() is immutable, so calling add on the set of an entity that was never
	 * loaded throws UnsupportedOperationException.
	 */
	@NotFound(action = NotFoundAction.IGNORE)
	@OneToMany
	@JoinColumn(name = "series_fk")
	@OrderBy("instanceNumber ASC")
	private Set<InstanceEntity> instance = Collections.emptySet();

	@SuppressWarnings("unused")
	public SeriesEntity() {
	}

	@SuppressWarnings("WeakerAccess")
	public Integer getPk() {
		// A pk left null, as on an instance built with the no-arg constructor, is reported as -1
		// instead.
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
	public Integer getStudyFk() {
		if (studyFk == null) {
			return -1;
		}
		return studyFk;
	}

	@SuppressWarnings("unused")
	public void setStudyFk(Integer studyFk) {
		this.studyFk = studyFk;
	}

	@SuppressWarnings("WeakerAccess")
	public String getSourceAE() {
		return CommonUtil.getStringVal(sourceAE);
	}

	@SuppressWarnings("unused")
	public void setSourceAE(String sourceAE) {
		this.sourceAE = sourceAE;
	}

	@SuppressWarnings("WeakerAccess")
	public String getModality() {
		return CommonUtil.getStringVal(modality);
	}

	@SuppressWarnings("unused")
	public void setModality(String modality) {
		this.modality = modality;
	}

	@SuppressWarnings("WeakerAccess")
	public String getSeriesInstanceUID() {
		return CommonUtil.getStringVal(seriesInstanceUID);
	}

	@SuppressWarnings("unused")
	public void setSeriesInstanceUID(String seriesInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID;
	}

	@SuppressWarnings("WeakerAccess")
	public String getSeriesDescription() {
		return CommonUtil.getStringVal(seriesDescription);
	}

	@SuppressWarnings("unused")
	public void setSeriesDescription(String seriesDescription) {
		this.seriesDescription = seriesDescription;
	}

	@SuppressWarnings("WeakerAccess")
	public Integer getSeriesNumber() {
		// Unlike the keys, a null series number comes back as 0, not -1.
		return CommonUtil.getIntVal(seriesNumber);
	}

	@SuppressWarnings("unused")
	public void setSeriesNumber(Integer seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	@SuppressWarnings("WeakerAccess")
	public Set<InstanceEntity> getInstance() {
		// Stores the empty set back, so a null passed to setInstance never reaches callers.
		if (instance == null) {
			instance = Collections.emptySet();
		}
		return instance;
	}

	@SuppressWarnings("unused")
	public void setInstance(Set<InstanceEntity> instance) {
		this.instance = instance;
	}
}
