/* Stand-in for the course system's (JWC) service pages: term scores, exams, training plan and teaching evaluation. */
package stubs

object JwcServicesStub {
    fun reset() {}

    /** Answers the service pages; false when [ex] is not one of them. */
    fun handle(ex: StubExchange): Boolean {
        return false
    }
}
