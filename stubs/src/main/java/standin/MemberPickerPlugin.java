// Stand-in of the consolidation product's multi-member picker (form bcm_mulmemberf7base_tem): lists the
// Entity members of the model named by KEY_MODEL_ID, starts with the members of the Entity JSON, and on
// btnok returns the chosen members as rows of mid1, filltypevalue1, mnum1 and mname1.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class MemberPickerPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /** Scope of a picked member: the member itself. */
    private static final String SCOPE_SELF = "10";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        ((BasedataEdit) getControl("member")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Long> ids = new ArrayList<>();
        for (Object m : JSON.parseArray(String.valueOf(getView().getFormShowParameter().getCustomParam("Entity")))) {
            ids.add(Long.parseLong(String.valueOf(((Map<?, ?>) m).get("id"))));
        }
        getModel().setValue("member", ids.toArray(new Long[0]));
        ((FormView) getView()).f7("member");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        long modelId = Long.parseLong(String.valueOf(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .getQFilters().add(new QFilter("model.id", "=", modelId));
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject row : getModel().getDataEntity().getDynamicObjectCollection("member")) {
            DynamicObject member = row.getDynamicObject("fbasedataid");
            DynamicObject r = new DynamicObject(null);
            r.set("mid1", member.getPkValue());
            r.set("filltypevalue1", SCOPE_SELF);
            r.set("mnum1", member.getString("number"));
            r.set("mname1", member.getString("name"));
            out.add(r);
        }
        getView().returnDataToParent(out);
        getView().close();
    }
}
