package hr.zalritro.arthur.common;

/**
 * Device id sources, tried in the order the deviceIdOrder string names them.
 */
enum DeviceIdSource
{
    guid, ginger, sno2, imei, mac, buzz, none
}
