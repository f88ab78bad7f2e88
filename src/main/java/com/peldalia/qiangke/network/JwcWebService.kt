package com.peldalia.qiangke.network

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * 教务选课系统（jwcxk2）接口。返回原始文本（ScalarsConverterFactory），由仓库层自行解析。
 */
interface JwcWebService {

    /** 课程课表查询页；进入后才能检索。 */
    @GET("student/integratedQuery/course/courseSchdule/index")
    fun getCourseCurriculumPage(): Call<String>

    /** 课程课表检索（JSON：records[{KCH,KCM,KXH,JSM,XF,SKSJ,容量/余量…}] + pageContext），每页 pageSize 条。 */
    @FormUrlEncoded
    @POST("student/integratedQuery/course/courseSchdule/courseInfo")
    fun searchCurriculumData(@FieldMap params: Map<String, String>): Call<String>

    /** 单个教学班的上课时间、地点与容量（JSON 数组或 {records:[…]}，可带括号包裹）。 */
    @FormUrlEncoded
    @POST("student/integratedQuery/course/courseSchdule/detail")
    fun lookupCourseDetail(
        @Field("zxjxjhh") term: String,
        @Field("kch") courseCode: String,
        @Field("kxh") courseSequenceCode: String
    ): Call<String>

    /** 作息时间 / 上课时间。 */
    @FormUrlEncoded
    @POST("ajax/getSectionAndTime")
    fun getSectionAndTime(@FieldMap params: Map<String, String>): Call<String>

    /** 本学期课表页（含 select#planCode 与 /student/courseSelect/thisSemesterCurriculum/<动态段>/ajaxStudentSchedule）。 */
    @GET("student/courseSelect/calendarSemesterCurriculum/index")
    fun getCalendarSemesterCurriculumPage(): Call<String>

    /** 个人课表数据（JSON：dateList[].selectCourseList[] 与选课状态），path 见 MyTimetableParser.schedulePostPath。 */
    @FormUrlEncoded
    @POST
    fun postStudentSchedule(@Url path: String, @Field("planCode") planCode: String): Call<String>

    /** 选课主页（含 id="tokenValue" 的 input 与 fajhh=<数字>）。 */
    @GET("student/courseSelect/courseSelect/index")
    fun getCourseSelectPage(): Call<String>

    /** 查询某选课池（path 如 student/courseSelect/freeCourse/courseList）中某时段的教学班与余量（JSON：rwRxkZlList 或 yxkclist）。 */
    @FormUrlEncoded
    @POST
    fun postPoolCourseList(@Url path: String, @FieldMap params: Map<String, String>): Call<String>

    /** 提交选课（dealType、kcIds、kcms、fajhh … + inputCode、tokenValue），回包 {"result":"ok","token":…} 或失败原因。 */
    @FormUrlEncoded
    @POST("student/courseSelect/selectCourse/checkInputCodeAndSubmit")
    fun submitCourse(@FieldMap params: Map<String, String>): Call<String>

    /** 选课队列：提交后进入等待页。 */
    @FormUrlEncoded
    @POST("student/courseSelect/selectCourses/waitingfor")
    fun submitWaitingFor(@FieldMap params: Map<String, String>): Call<String>

    /** 退课，回包 {"msg":"…成功"} 为成功。 */
    @FormUrlEncoded
    @POST("student/courseSelect/quitCourse/deleteOne")
    fun quitCourse(
        @Field("kch") courseCode: String,
        @Field("kxh") courseSequenceCode: String,
        @Field("fajhh") fajhh: String,
        @Field("deleteFlag") deleteFlag: String,
        @Field("type") type: String
    ): Call<String>

    /** 方案完成情况页（学生信息、学分、课程树）。 */
    @GET("student/integratedQuery/planCompletion/index")
    fun getPlanCompletionPage(): Call<String>

    /** 学籍信息页。 */
    @GET("student/rollManage/rollInfo/index")
    fun getStudentInfoPage(): Call<String>

    /** 任意页面（相对路径）。 */
    @GET
    fun getDynamicPage(@Url path: String): Call<String>

    /** 教学计划汇总（path 为 instructionPlanQuery/<callback>/detail/callback）。 */
    @FormUrlEncoded
    @POST
    fun postInstructionPlanCallback(@Url path: String, @Field("fajhh") fajhh: String): Call<String>

    /** 学业信息（JSON 数组：gpa、排名、当前学期）。 */
    @FormUrlEncoded
    @POST("main/academicInfo?sf_request_type=ajax")
    fun postAcademicInfo(@Field("flag") flag: String): Call<String>
}
