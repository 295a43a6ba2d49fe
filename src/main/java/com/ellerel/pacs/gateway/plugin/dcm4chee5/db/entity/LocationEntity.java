/*
 * Read-only mapping of the location table, giving an instance's storage id, storage path and
 * transfer syntax UID. It owns the one-to-one link to InstanceEntity through instance_fk. The
 * getters return -1 or CommonUtil values instead of nulls.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee5.db.entity;

import com.ellerel.pacs.gateway.plugin.dcm4chee5.utils.CommonUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Image file path and also image instance ID.
 */
@Entity
@Table(name = "location")
public class LocationEntity {
    @Id
    @Column(name = "pk", unique = true, insertable = false, updatable = false)
    private Integer pk;

    @Column(name = "storage_id", insertable = false, updatable = false)
    private String storageId;

    /**
     * Owning side of the instance link. InstanceEntity.location refers back to this field by its
     * name "instanceFk", so renaming the field breaks that mapping.
     */
    @OneToOne
    @JoinColumn(name = "instance_fk")
    private InstanceEntity instanceFk;

    @Column(name = "storage_path", insertable = false, updatable = false)
    private String path;

    @Column(name = "tsuid", insertable = false, updatable = false)
    private String transferSyntaxUID;

    public Integer getPk() {
        if (pk == null) return -1;
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getStorageId() {
        return CommonUtil.getStringVal(storageId);
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public InstanceEntity getInstanceFk() {
        // Substitutes and stores an empty InstanceEntity when no instance is linked, so a chained
        // getInstanceFk().getPk() gives -1 rather than failing.
        if (instanceFk == null) {
            instanceFk = new InstanceEntity();
        }
        return instanceFk;
    }

    public void setInstanceFk(InstanceEntity instanceFk) {
        this.instanceFk = instanceFk;
    }

    public String getPath() {
        return CommonUtil.getStringVal(path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTransferSyntaxUID() {
        return CommonUtil.getStringVal(transferSyntaxUID);
    }

    public void setTransferSyntaxUID(String transferSyntaxUID) {
        this.transferSyntaxUID = transferSyntaxUID;
    }
}
