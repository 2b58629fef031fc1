/*
 * Holds the endpoint addresses the app calls, most built by appending a path to the private
 * BASE_URL, plus static fields that hold the signed-in user's details as shared state. Every
 * constant is resolved when the class loads, so changing BASE_URL moves every endpoint built from
 * it at once. The addresses on the other host are written out in full and do not follow BASE_URL.
 */
package com.belterix.home.util;

public class URLUtils
{
	/**
	 * Ends in a slash, so each path appended to it starts without one.
	 */
	private static final String BASE_URL = "https://fhr.service.example/index.php/v2/";
	public static final String LOGIN_URL = BASE_URL + "ClientLogin/patientLogin";
	public static final String REGISTER_URL = "https://api.service.example/user/userRegister";
	// 获取验证码
	public static final String GET_CODE_1 = "https://api.service.example/message/";
	/**
	 * GET_CODE_1 ends with a slash and GET_CODE_2 starts with one, so joining GET_CODE_1, a value
	 * and GET_CODE_2 gives one path with single slashes; USERINFO_1 and USERINFO_2 have the same
	 * shape.
	 */
	public static final String GET_CODE_2 = "/register";
	public static final String USERINFO_1 = "https://api.service.example/user/";
	public static final String USERINFO_2 = "/perfect";
	/**
	 * Same address as USERINFO_1, held as a separate constant.
	 */
	public static final String UPDATE_INFO = "https://api.service.example/user/";
	/**
	 * Public, static and non-final, so any code can overwrite these and every reader in the
	 * process sees the last write; userid starts with a fixed value until replaced, and the others
	 * start as null.
	 */
	public static String userid = "106";
	public static String name;
	public static String phone;
	public static String pregnantdate;
	public static String preweek;
	public static String birthday;
	/**
	 * 个人信息
	 */
	public static final String GET_USER_INFO=BASE_URL+"patient/getPatientInfo";
	
	
	/**
	 * 主动检测分析结果接口
	 */
	public static final String DETAIL_URL = BASE_URL + "fetal/getHisFetalInfo";
	/**
	 * 历史分析列表接口
	 */
	public static final String REQUEST_FETAL_LIST = BASE_URL + "fetal/getHisFetalList";
	/**
	 *数据下载
	 */
	public static final String DOWNLOAD_URL = BASE_URL + "Fetal/getRecordStatus";
	/**
	 * 胎动分析数据
	 */
	public static final String MOVE_UPLOAD=BASE_URL+"Fetal/uploadFetalMove";
	
	/**
	 * 数据上传START
	 */
	public static final String START_UPLOAD = BASE_URL + "Fetal/start";
	/**
	 * 实时心电数据上传
	 */
	public static final String ONE_BY_ONE_UPLOAD = BASE_URL + "Fetal/uploadFetal_realtime";
	/**
	 * 心电数据上传
	 */
	public static final String UPLOAD_URL = BASE_URL + "Fetal/uploadOutFetal";
	/**
	 * 数据上传结束
	 */
	public static final String END_UPLOAD = BASE_URL + "Fetal/end";
	/**
	 * 申请分析
	 */
	public static final String REQUEST_READ = BASE_URL + "Fetal/requestDiagnosis";

	/**
	 * 波形数据
	 */
	public static final String REQUEST_WAVE_DATA = BASE_URL + "fetal/getStaticData";
	/**
	 * 修改个人信息
	 */
	public static final String REQUEST_ADD_INFO = BASE_URL + "patient/editPatientInfo";
	/**
	 * 查询个人信息是否完善
	 */
	public static final String REQUEST_CHECK_INFORMATION = BASE_URL + "patient/checkInfoCom";
	/**
	 * 绑定极光推送ID
	 */
	public static final String BIND_JPUSH_ID = BASE_URL + "Push/bindRegistrationId";
	/**
	 * 检查登录token
	 */
	public static final String REQUEST_CHECK_TOKEN = BASE_URL + "ClientLogin/checkToken";
	/**
	 * 剩余胎心检测次数
	 */
	public static final String REQUEST_COUNT = BASE_URL + "New_Monitor/getCount";
	/**
	 * 服务列表
	 */
	public static final String REQUEST_PRICE = BASE_URL + "new_Monitor/usable_service";
	/**
	 * 服务订单
	 */
	public static final String REQUEST_ORDER = BASE_URL + "new_Monitor/add_service_information";
	/**
	 * 支付
	 */
	public static final String REQUEST_PAY = BASE_URL + "new_Monitor/pay_service_information";
	/**
	 * 支付结果
	 */
	public static final String REQUEST_PAY_RESULT = BASE_URL + "new_Monitor/check_pay_result";
	/**
	 * 取消支付
	 */
	public static final String REQUEST_CANCLE_PAY = BASE_URL + "new_Monitor/cancelOrder";
	/**
	 * 订单列表
	 */
	public static final String REQUEST_PAY_LIST = BASE_URL + "new_Monitor/getOrderList";
	/**
	 * 取健康状况数据接口
	 */
	public static final String REQUEST_HEALTH_DATA = BASE_URL + "patient/getHealthStatus";
	/**
	 * 修改健康状况数据接口
	 */
	public static final String UPDATE_HEALTH_DATA = BASE_URL + "patient/updateHealthStatus";

	
}
