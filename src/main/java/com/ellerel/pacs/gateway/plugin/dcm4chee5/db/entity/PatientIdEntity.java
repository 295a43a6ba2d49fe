/*
 * Read-only mapping of the patient_id table. The pat_id column is returned through CommonUtil, and
 * a null key reads as -1.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Patient identification.
 */
@Entity
@Table(name = "patient_id")
public class PatientIdEntity {
    @Id
    @Column(name = "pk", unique = true, insertable = false, updatable = false)
    private Integer pk;

    @Column(name = "pat_id", insertable = false, updatable = false)
    private String patientId;

    public Integer getPk() {
        // -1 stands for no key, as on the empty instance that PatientEntity.getPatientId creates.
        if (pk == null) return -1;
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getPatientId() {
        return CommonUtil.getStringVal(patientId);
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
}
