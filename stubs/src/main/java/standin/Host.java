// Stand-in of the platform's client: the console host's engine. It keeps the open forms (a root
// page and the forms opened on it), runs one console command a line against the top form and
// prints what the form now shows. See README.md for the commands.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.form.FormShowParameter;
import kd.fi.aef.service.ArchiveRobotApi;

public class Host {
    private static final Pattern PARAM = Pattern.compile("(\\w+)(:?=)(.*?)(?=\\s+\\w+:?=|$)");
    private final Deque<FormView> stack = new ArrayDeque<>();
    private final FormView root;
    private final List<String> output = new ArrayList<>();
    private final boolean echo;

    public Host(boolean echo) {
        this.echo = echo;
        FormShowParameter p = new FormShowParameter();
        p.setFormId("console");
        root = new FormView(this, null, p);
        root.getModel();
        ((DataModel) root.getModel()).createNewData();
    }

    public synchronized void print(String line) {
        output.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public FormView root() {
        return root;
    }

    public FormView top() {
        return stack.isEmpty() ? root : stack.peek();
    }

    public FormView openChild(FormView parent, FormShowParameter p) {
        FormView v = new FormView(this, parent, p);
        stack.push(v);
        v.open();
        return v;
    }

    public void closed(FormView v) {
        stack.remove(v);
    }

    /** Runs one console command and returns the lines it printed. */
    public List<String> run(String line) {
        int from = output.size();
        try {
            execute(line.trim());
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null && !(t instanceof kd.bos.exception.KDBizException)) {
                t = t.getCause();
            }
            print(t instanceof kd.bos.exception.KDBizException ? "ERROR: " + t.getMessage() : "EXCEPTION: " + t);
        }
        return new ArrayList<>(output.subList(from, output.size()));
    }

    private void execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] t = line.split("\\s+");
        String rest = line.substring(t[0].length()).trim();
        FormView top = top();
        switch (t[0]) {
            case "open":
                open(t[1], rest.substring(t[1].length()).trim());
                break;
            case "set":
                set(top, t);
                break;
            case "click":
                top.click(t[1]);
                break;
            case "f7":
                top.f7(t[1]);
                break;
            case "pick":
                List<Long> ids = new ArrayList<>();
                for (String id : Arrays.copyOfRange(t, 2, t.length)) {
                    ids.add(Long.parseLong(id));
                }
                top.pick(t[1], ids);
                break;
            case "op":
                top.operate(t[1]);
                break;
            case "row":
                int[] rows = new int[t.length - 2];
                for (int i = 2; i < t.length; i++) {
                    rows[i - 2] = Integer.parseInt(t[i]);
                }
                top.selectRows(t[1], rows);
                break;
            case "node":
            case "dblclick":
                top.treeNode(t[1], "dblclick".equals(t[0]));
                break;
            case "yes":
            case "no":
                top.answer("yes".equals(t[0]));
                break;
            case "tick":
                try {
                    // one timer period of the progress bars (setting console.tick.ms)
                    Thread.sleep(Long.parseLong(Settings.get("console.tick.ms", "250")));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                top.tick();
                break;
            case "close":
                if (!rest.isEmpty()) {
                    top.returnDataToParent(JSON.parse(rest));
                }
                top.close();
                break;
            case "show":
                top.show();
                break;
            case "user":
                RequestContext.get().setUserId(Long.parseLong(t[1]));
                print("user = " + t[1]);
                break;
            case "skill":
                skill(t);
                break;
            default:
                print("unknown command: " + t[0]);
        }
    }

    private void open(String formId, String params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        Matcher m = PARAM.matcher(params);
        while (m.find()) {
            String value = m.group(3).trim();
            p.setCustomParam(m.group(1), ":=".equals(m.group(2)) ? JSON.parse(value, Feature.OrderedField) : value);
        }
        openChild(top(), p);
    }

    private void set(FormView view, String[] t) {
        String key = t[1];
        int end = t.length;
        int row = -1;
        if (view.getModel() instanceof DataModel && ((DataModel) view.getModel()).entryOf(key) != null
                && t.length > 3 && t[t.length - 1].matches("\\d+")) {
            row = Integer.parseInt(t[t.length - 1]);
            end--;
        }
        String text = String.join(" ", Arrays.copyOfRange(t, 2, end));
        Object value = "null".equals(text) ? null : "\"\"".equals(text) ? "" : text;
        if (value != null && !"".equals(value) && view.findProperty(key) instanceof MulBasedataProp) {
            List<Long> ids = new ArrayList<>();
            for (String id : text.split(",")) {
                ids.add(Long.parseLong(id.trim()));
            }
            value = ids.toArray(new Long[0]);
        }
        view.getModel().setValue(key, value, row);
    }

    private void skill(String[] t) {
        SkillRunContext context = new SkillRunContext();
        context.setSkillNum("aef_archive_skill");
        context.setStartTime(t.length > 1 ? day(t[1], false) : null);
        context.setEndTime(t.length > 2 ? day(t[2], true) : null);
        SkillRunResult r = new ArchiveRobotApi().pullData(context);
        print("skill " + r.getSkillNum() + " date=" + new SimpleDateFormat("yyyy-MM-dd").format(r.getDate())
                + " total=" + r.getTotalCount() + " fail=" + r.getFailCount());
        for (Map<String, String> item : r.getData()) {
            print("  " + item.get("number") + " " + item.get("name") + " = " + item.get("value")
                    + " (valueType " + item.get("valueType") + ")");
        }
    }

    /** A day's start, or its last millisecond, so that a window of whole days is inclusive. */
    private static Date day(String text, boolean end) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(text));
            if (end) {
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MILLISECOND, -1);
            }
            return c.getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + text);
        }
    }

    /** The data object of the top form, for checks. */
    public DynamicObject data() {
        return top().getModel().getDataEntity();
    }
}
