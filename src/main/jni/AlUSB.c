/*
 * Native helpers of brisato.hw.HardwareInterface: a USB device reset and the clearing of a
 * stalled endpoint, both through usbfs ioctls on the connection's file descriptor.
 */
#include <jni.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

JNIEXPORT jint JNICALL Java_brisato_hw_HardwareInterface_Reset(JNIEnv *env, jclass clazz, jint fd)
{
    return ioctl(fd, USBDEVFS_RESET, 0);
}

JNIEXPORT jint JNICALL Java_brisato_hw_HardwareInterface_ClearHalt(JNIEnv *env, jclass clazz, jint fd, jint addr)
{
    unsigned int endpoint = (unsigned int) addr;
    return ioctl(fd, USBDEVFS_CLEAR_HALT, &endpoint);
}
