/*
 * Maps the patient table and links each row to its identifier row and its name row, both loaded as
 * entities. Missing linked rows are ignored, and the getters substitute empty entities. Callers
 * can therefore chain calls such as getPersonName().getName() without null checks.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Patient fields table.
 * <p>
 * Patient name information is divided to two tables.
 */
@Entity
@Table(name = "patient")
public class PatientEntity {
    @Id
    @Column(name = "pk", unique = true, insertable = false, updatable = false)
    private Integer pk;

    /**
     * IGNORE leaves the field null when patient_id_fk points at no row, instead of raising an
     * error.
     */
    @NotFound(action = NotFoundAction.IGNORE)
    @OneToOne
    @JoinColumn(name = "patient_id_fk")
    private PatientIdEntity patientId = new PatientIdEntity();

    /**
     * Many-to-one: several patient rows may point at the same person_name row.
     */
    @NotFound(action = NotFoundAction.IGNORE)
    @ManyToOne
    @JoinColumn(name = "pat_name_fk")
    private PersonNameEntity personName = new PersonNameEntity();

    public Integer getPk() {
        if (pk == null) return -1;
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public PatientIdEntity getPatientId() {
        // Creates and stores an empty PatientIdEntity when the link is null, so this getter never
        // returns null.
        if (patientId == null) {
            patientId = new PatientIdEntity();
        }
        return patientId;
    }

    public void setPatientId(PatientIdEntity patientId) {
        this.patientId = patientId;
    }

    public PersonNameEntity getPersonName() {
        if (personName == null) {
            personName = new PersonNameEntity();
        }
        return personName;
    }

    public void setPersonName(PersonNameEntity personName) {
        this.personName = personName;
    }
}
