/*
 * Read-only mapping of the instance table: every column is non-insertable and non-updatable. The
 * getters replace nulls, returning -1 for keys and passing other values through CommonUtil. The
 * location field is the inverse side of the one-to-one link owned by LocationEntity.instanceFk.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Image instance table.
 */
@Entity
@Table(name = "instance")
public class InstanceEntity {
    @Id
    @Column(name = "pk", unique = true, insertable = false, updatable = false)
    private Integer pk;

    @Column(name = "sop_cuid", insertable = false, updatable = false)
    private String sopClassUID;

    @Column(name = "sop_iuid", insertable = false, updatable = false)
    private String sopInstanceUID;

    @Column(name = "inst_no", insertable = false, updatable = false)
    private Integer instanceNumber;

    /**
     * Kept as a bare key rather than an association, so loading an instance does not load its
     * series.
     */
    @Column(name = "series_fk", insertable = false, updatable = false)
    private Integer seriesFk;

    @Column(name = "num_frames", insertable = false, updatable = false)
    private Integer numberOfFrames;

    /**
     * NotFound IGNORE turns a missing location row into null instead of an error; in that case the
     * initializer and getLocation supply an empty LocationEntity.
     */
    @NotFound(action = NotFoundAction.IGNORE)
    @OneToOne(mappedBy = "instanceFk")
    private LocationEntity location = new LocationEntity();

    public Integer getPk() {
        // -1 marks an unset key, as on the empty instance that LocationEntity.getInstanceFk
        // creates.
        if (pk == null) return -1;
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getSopClassUID() {
        return CommonUtil.getStringVal(sopClassUID);
    }

    public void setSopClassUID(String sopClassUID) {
        this.sopClassUID = sopClassUID;
    }

    public String getSopInstanceUID() {
        return CommonUtil.getStringVal(sopInstanceUID);
    }

    public void setSopInstanceUID(String sopInstanceUID) {
        this.sopInstanceUID = sopInstanceUID;
    }

    public Integer getInstanceNumber() {
        return CommonUtil.getIntVal(instanceNumber);
    }

    public void setInstanceNumber(Integer instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public Integer getSeriesFk() {
        if (seriesFk == null) return -1;
        return seriesFk;
    }

    public void setSeriesFk(Integer seriesFk) {
        this.seriesFk = seriesFk;
    }

    public LocationEntity getLocation() {
        // Never returns null: a missing location becomes an empty entity, stored in the field,
        // whose getPk returns -1.
        if (location == null) location = new LocationEntity();
        return location;
    }

    public void setLocation(LocationEntity location) {
        this.location = location;
    }

    public Integer getNumberOfFrames() {
        return CommonUtil.getIntVal(numberOfFrames);
    }

    public void setNumberOfFrames(Integer numberOfFrames) {
        this.numberOfFrames = numberOfFrames;
    }
}
