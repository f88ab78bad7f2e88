/* Stand-in for the school's course system (JWC): course list with seats, details, select and quit, my timetable, student info, scores, exams, plan, evaluation. */
package stubs

object JwcStub : StubHandler {
    override val hosts = listOf("jwcxk2.aufe.edu.cn", "jwcxk2-aufe-edu-cn.vpn2.aufe.edu.cn")

    override fun reset() {
        JwcServicesStub.reset()
    }

    override fun handle(ex: StubExchange) {
        if (JwcServicesStub.handle(ex)) return
    }
}
