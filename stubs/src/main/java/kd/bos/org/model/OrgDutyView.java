package kd.bos.org.model;

/** Stand-in for the platform's org view of one duty. */
public class OrgDutyView {
    private Long parentId;

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
