/*
 * Opens a remote archive home page when a new form is created, driven by the single service
 * configuration record. afterCreateNewData reads that record and branches on its upload way. For
 * "3" it calls getAppTokenRes, which posts the configured username and the current user's phone
 * (found via getPhoneNumber) to a token endpoint, then trades the token for a home URL and opens
 * it. For "6" it opens the server root, while other values only show a tip, and messages always go
 * to the parent view before this view closes.
 */
package kd.fi.aef.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.FpyOperateUtil;

public class AefManualpageEdit extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AefManualpageEdit.class);

    /**
     * Upload-way value that selects the token-based branch in afterCreateNewData.
     */
    private static final String FPY = "3";
    /**
     * Keys of the JSON body that getAppTokenRes sends to the token endpoint.
     */
    private static final String FARCHIVESCODE = "farchivesCode";
    private static final String FPHONENUMBER = "fphoneNumber";
    private static final String ERRCODE = "errcode";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String getHomeUrl = "";
        String homeUrl = "";
        // A null filter means queryOne takes one configuration record without narrowing; the
        // fields read from it also feed getAppTokenRes.
        DynamicObject serviceConfig = QueryServiceHelper.queryOne(
                "aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
        String message = "";
        // With no configuration there is no server to contact, so the parent view is told and this
        // view closes before reaching the switch.
        if (serviceConfig == null) {
            message = ResManager.loadKDString("请先配置归档服务器", "AefManualpageEdit_0", "fi-aef-formplugin", new Object[0]);
            getView().getParentView().showTipNotification(message);
            getView().close();
            return;
        }
        String uploadway = serviceConfig.getString("uploadway");
        String requestway = serviceConfig.getString("requestway");
        String serviceip = serviceConfig.getString("serviceip");
        String serviceport = serviceConfig.getString("serviceport");
        switch (uploadway) {
            case FPY:
                try {
                    // Send failures inside getAppTokenRes arrive as KDBizException and are handled
                    // by the catch of this branch.
                    String res = getAppTokenRes(serviceConfig);
                    Map<String,Object> resmap = SerializationUtils.fromJsonString(res, Map.class);
                    String token = "";
                    if (resmap != null) {
                        String code = (String) resmap.get(ERRCODE);
                        // Only "0000" yields a token. Any other code leaves token empty, so unless
                        // it is one of the two codes handled next, control reaches the empty-token
                        // message.
                        if ("0000".equals(code)) {
                            Map<String,Object> data = (Map<String,Object>) resmap.get("data");
                            token = (String) data.get("accessToken");
                        }
                        // These early returns also skip the close that follows the switch, which
                        // is why each one closes the view itself.
                        if("10114".equals(code)) {
                            String errString = ResManager.loadKDString("归档服务器配置有误，请修改归档服务器配置。",
                                    "AefManualpageEdit_5", "fi-aef-formplugin", new Object[0]);
                            getView().getParentView().showTipNotification(errString);
                            getView().close();
                            return;
                        }
                        if ("10400".equals(code)) {
                            // 该账号没有权限
                            String errString = ResManager.loadKDString("当前用户在发票云档案系统没有账号或权限，请前往发票云档案系统配置。",
                                    "AefManualpageEdit_6", "fi-aef-formplugin", new Object[0]);
                            getView().getParentView().showTipNotification(errString);
                            getView().close();
                            return;
                        }
                    }
                    if (!StringUtils.isEmpty(token)) {
                        // requestway "2" selects https, and any other value, null included,
                        // selects http; getAppTokenRes and the "6" branch use the same rule.
                        if("2".equals(requestway)) {
                            getHomeUrl = "https://"+ serviceip + ":" + serviceport + "/archive/bill/outside/getArchiveHomeUrl?access_token=" + token;
                        }else{
                            getHomeUrl = "http://"+ serviceip + ":" + serviceport + "/archive/bill/outside/getArchiveHomeUrl?access_token=" + token;
                        }
                        // The home-URL request sends an empty body, so the token travels only in
                        // the query string.
                        String response = FpyOperateUtil.sendHttpByApic("fi-aef-getAccessToken", "POST", getHomeUrl,new HashMap<>()).toString();
                        logger.info("getHomeUrl response : {}", response);
                        Map<String,Object> map = SerializationUtils.fromJsonString(response, Map.class);
                        // If the response lacks data or url, the resulting exception is caught
                        // below and reported as a configuration error.
                        Map<String,Object> data = (Map<String,Object>) map.get("data");
                        homeUrl = (String) data.get("url");
                        getView().openUrl(homeUrl);
                        getView().close();
                    } else {
                        message = ResManager.loadKDString("获取发票云授权access_token失败，请修改归档服务器配置。",
                                "AefManualpageEdit_1", "fi-aef-formplugin", new Object[0]);
                        getView().getParentView().showTipNotification(message);
                        getView().close();
                        return;
                    }
                } catch (Exception ex) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    String errString = ResManager.loadKDString("归档服务器配置有误，请修改归档服务器配置。",
                            "AefManualpageEdit_5", "fi-aef-formplugin", new Object[0]);
                    getView().getParentView().showTipNotification(errString);
                }
                break;
            case "6":
                String requestUrl = "";
                if("2".equals(requestway)) {
                    requestUrl = "https://"+ serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport);
                }else{
                    requestUrl = "http://"+ serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport);
                }
                getView().openUrl(requestUrl);
                getView().close();
                break;
            case "5":
                getView().getParentView().showTipNotification(ResManager.loadKDString("请前往电子档案云进行归档。",
                        "AefManualpageEdit_7", "fi-aef-formplugin", new Object[0]));
                getView().close();
                break;
            // Any upload way without its own case only gets a tip, and no URL opens.
            default:
                getView().getParentView().showTipNotification(
                        ResManager.loadKDString("手工归档只支持发票云档案系统。", "AefManualpageEdit_3", "fi-aef-formplugin",
                                new Object[0]));
                break;
        }
        // Reached after every break, so each switch path closes the view here even if it already
        // closed it.
        getView().close();
    }

    /**
     * Builds the token URL with the same ip, port and scheme rules as the caller and returns the
     * raw response text for the caller to parse. The body pairs the configured username, sent as
     * the archive code, with the phone of the logged-in user.
     */
    private String getAppTokenRes(final DynamicObject serviceConfig) {
        String serviceip = serviceConfig.getString("serviceip");
        String serviceport = serviceConfig.getString("serviceport");
        String requestway = serviceConfig.getString("requestway");
        String requestUrl = "";
        if("2".equals(requestway)) {
            requestUrl = "https://"+ serviceip + ":" + serviceport + "/archivebase/archive/login/token";
        }else{
            requestUrl = "http://"+ serviceip + ":" + serviceport + "/archivebase/archive/login/token";
        }
        String archivesCode = serviceConfig.getString("username");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FARCHIVESCODE, archivesCode);
        // 从系统当前登录用户身份获取 fphoneNumber
        jsonObject.put(FPHONENUMBER, getPhoneNumber(Long.valueOf(RequestContext.get().getUserId())));
        String response = "";
        try {
            // The JSONObject is copied into a HashMap for the send call. Any failure is rethrown
            // as KDBizException carrying the stack trace text.
            response = FpyOperateUtil.sendHttpByApic("fi-aef-getAccessToken", "POST", requestUrl,new HashMap<>(jsonObject)).toString();
            return response;
        } catch (Exception e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Reads the phone field of the bos_user row whose id matches; getAppTokenRes passes the
     * request context's user id.
     */
    private String getPhoneNumber(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter("id", "=", userId).toArray());
        return user.getString("phone");
    }
}
