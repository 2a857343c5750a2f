// Stand-in for the camera SDK's missing com.melsatra.onedriver.bean.Message (outside code no registry serves): a
// message that OneDriverImpl queues for its link after a delay. No caller reads a member of it.
package com.melsatra.onedriver.bean

class Message
