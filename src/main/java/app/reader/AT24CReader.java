package app.reader;

import brisato.hw.HardwareInterface;

import app.log.TraceLog;

/**
 * AT24C 시리얼 EEPROM 제어 명령 집합 클래스.
 * CardReader를 확장하여 EEPROM 읽기/쓰기 판 전용 명령 수행을 제공한다.
 */
public class AT24CReader extends CardReader {

    public AT24CReader(HardwareInterface iface) throws CardException {
        super(iface);
    }

    /**
     * AT24C 계열 EEPROM 쓰기 명령
     * @param bankNumber 쓰기 대상 뱅크 번호
     * @param page 읽기/쓰기 페이지 번호
     * @param writeAddress 쓰기 대상 주소
     * @param writeLength 쓰기 대상 길이
     * @param writeData 쓰기 대상 데이터 버퍼
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int writeEeprom(int bankNumber, byte page, int writeAddress, final int writeLength, byte[] writeData){
        int retval = 0;
        int length[] = new int[]{0};
        byte[] txBuffer;
        byte[] rxBuffer = new byte[1];

        // At most 256 data bytes per write. Negative lengths give error 8.
        if((writeLength < 0) || (writeLength > /*MAX_WRITE_DATA_LENGTH */256)){
            return TraceLog.encodeCode((byte) 8, TraceLog.callerLine(),
                    8);
        }


        txBuffer = new byte[writeLength + 8];

        txBuffer[0] = 0x40;
        txBuffer[1] = 0x60;
        txBuffer[2] = 0x50;
        txBuffer[3] = page;
        // The bank number goes in bytes 4 to 7, high byte first.
        txBuffer[4] = (byte)((bankNumber & 0xFF000000) >> 24);
        txBuffer[5] = (byte)((bankNumber & 0xFF0000) >> 16);
        txBuffer[6] = (byte)((bankNumber & 0xFF00) >> 8);
        txBuffer[7] = (byte)(bankNumber & 0xFF);

        // A failed select ends the write before any data is sent.
        retval = this.transceive(txBuffer, 8, rxBuffer, length);
        if(retval != 0){
            return retval;
        }

        txBuffer[0] = 0x40;
        txBuffer[1] = 0x61;
        // The length goes in little-endian order. For example, 256 is sent as 0x00 then 0x01.
        txBuffer[2] = (byte)writeLength;
        txBuffer[3] = (byte)((writeLength >> 8) & 0xFF);
        txBuffer[4] = (byte)writeAddress;
        txBuffer[5] = 0;
        txBuffer[6] = 0;
        txBuffer[7] = 0;

        // writeData must hold at least writeLength bytes.
        System.arraycopy(writeData, 0, txBuffer, 8, writeLength);

        retval = this.transceive(txBuffer, writeLength + 8, rxBuffer, length);

        try{
            // A 5 ms pause follows every write before returning. An interrupt cuts the pause
            // short and stays set on the thread.
            Thread.sleep(5);
        }catch(InterruptedException e1){
            Thread.currentThread().interrupt();
        }

        return retval;
    }

    /**
     * AT24C 계열 EEPROM 읽기 명령
     * @param readAddress input: 읽기 대상 주소
     * @param page input: 읽기/쓰기 페이지 번호
     * @param readLength input: 읽기 대상 길이
     * @param readBuffer output: 결과 데이터 버퍼
     * @param outLength output: 결과 데이터 쓴 바이트 수
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int readEeprom(int readAddress, byte page, final int readLength, byte[] readBuffer, int[] outLength ){
        int retval = 0;
        byte[] txBuffer;

        // Same 0 to 256 limit as writes. Negative lengths give error 8.
        if((readLength < 0) || (readLength > /*MAX_WRITE_DATA_LENGTH */256)){
            return TraceLog.encodeCode((byte) 8, TraceLog.callerLine(),
                    8); //Bad Parameter
        }

        // outLength must not be null; it is written before any command is sent.
        outLength[0] = 0;
        txBuffer = new byte[8];
        txBuffer[0] = 0x40;
        txBuffer[1] = 0x60;
        txBuffer[2] = 0x50;
        txBuffer[3] = page;
        txBuffer[4] = (byte)((readAddress & 0xFF000000) >> 24);
        txBuffer[5] = (byte)((readAddress & 0xFF0000) >> 16);
        txBuffer[6] = (byte)((readAddress & 0xFF00) >> 8);
        txBuffer[7] = (byte)(readAddress & 0xFF);

        retval = this.transceive(txBuffer, 8, readBuffer, outLength);
        if(retval != 0){
            return retval;
        }
        txBuffer[0] = 0x40;
        txBuffer[1] = 0x62;
        txBuffer[2] = (byte)readLength;
        txBuffer[3] = (byte)(readLength >> 8);
        txBuffer[4] = 0;
        txBuffer[5] = 0;
        txBuffer[6] = 0;
        txBuffer[7] = 0;

        // 읽기 길이가 0이면 읽기 명령을 보내지 않는다
        outLength[0] = 0;
        if(readLength != 0){
            // Sent only after a successful select. With length 0, the select result is what gets
            // returned.
            retval = this.transceive(txBuffer, 8, readBuffer, outLength);
        }

        return retval;
    }

    @Override
    public int open(){
        // The base result is ignored. The return value comes from the firmware mode switch alone,
        // and a failed base open leads to error 9 or 4 from it.
        super.open();

        // Mode 2 switches the reader for AT24C access and verifies the image unless the version
        // read failed in the 0x9520 through 0x9526 range.
        int retval = loadFirmware((byte) 2);
        return retval;
    }
}
