/* Stand-in for the door-card platform (https): bind with the MD5 password, rooms with battery and validity. */
package stubs

import java.security.MessageDigest

object DoorStub : StubHandler {
    override val hosts = listOf("www.spoyn.cn")

    data class Person(val userno: String, val name: String, val md5: String, val personId: String, val cardId: String)
    data class Room(val personId: String, val roomId: String, val buildName: String, val roomName: String, val power: Int, val end: String)

    private var persons = listOf<Person>()
    private var rooms = listOf<Room>()

    init { reset() }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02X".format(it) }

    @Synchronized
    override fun reset() {
        val lines = StubServer.data("door.txt").lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|') }
        persons = lines.filter { it[0] == "person" }.map { Person(it[1], it[2], md5(it[3]), it[4], it[5]) }
        rooms = lines.filter { it[0] == "room" }.map { Room(it[1], it[2], it[3], it[4], it[5].toInt(), it[6]) }
    }

    @Synchronized
    override fun handle(ex: StubExchange) {
        when (ex.path) {
            "/ble/loginOn" -> {
                val p = persons.firstOrNull {
                    it.userno == ex.query["userno"] && it.name == ex.query["username"] &&
                        it.md5 == ex.query["password"]?.uppercase()
                }
                if (p == null) { ex.json("""{"code":500,"msg":"用户名或密码错误","data":null}"""); return }
                ex.json("""{"code":200,"msg":"登录成功","data":{"PersonID":"${p.personId}","PersonName":"${p.name}","CardID":"${p.cardId}"}}""")
            }
            "/ble/getRoomList" -> {
                val list = rooms.filter { it.personId == ex.query["personid"] }.joinToString(",") {
                    """{"RoomID":"${it.roomId}","RoomName":"${it.roomName}","BuildName":"${it.buildName}","Power":${it.power},"EndDateTime":"${it.end}"}"""
                }
                ex.json("""{"code":200,"data":[$list]}""")
            }
        }
    }
}
