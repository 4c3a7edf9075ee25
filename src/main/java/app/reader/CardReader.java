package app.reader;

import brisato.hw.HardwareException;
import brisato.hw.HardwareInterface;
import brisato.hw.HardwareType;

import android.hardware.usb.UsbDevice;

import app.log.DebugLogger;
import app.log.TraceLog;

/**
 * 스마트 카드 리더 클래스 (USB/ICC 등 공통 동작 정의)
 */
public class CardReader {
    /**
     * Channel for every reader command. close() sets it to null once power-off succeeds, and a
     * failed open() does the same; open() makes a new one.
     */
    private CcidReader transport;
    private HardwareInterface hardware;
    private int productId;
    protected byte deviceAddress;
    private DeviceDescriptorChecker session;
    private UsbDescriptor answerToReset;
    /**
     * Set only when open() finds a supported reader. Every command except getVersion needs it set,
     * or the command returns error 4.
     */
    private boolean opened;  //TRUE:open, FALSE:close
    /**
     * Set at the end of a successful open(). readState, transceive, verify, queryStatus and
     * transceiveSecure return error 9 while it is false.
     */
    private boolean initialized; //TRUE : Init, FALSE : Not Init
    private DebugLogger logger;
    private CardHeaderReader headerReader;


    /**
     * 스마트카드 리더 객체 생성자
     * @param iface 하드웨어 인터페이스
     * @throws CardException 하드웨어 인터페이스 오류 시 예외 발생
     */
    public CardReader(HardwareInterface iface) throws CardException {
        // Address 0 is the default until openWithMode picks another one.
        setDeviceAddress((byte)0x00);
        attach(iface);
    }

    private void attach(HardwareInterface hardware) throws CardException {
        // The logger is fetched before the null check below, so a null interface fails here rather
        // than with a CardException.
        this.logger = (DebugLogger)hardware.getLogger();

        TraceLog.logByte((byte) 4, TraceLog.callerLine());
        this.hardware = hardware;
        this.opened  = false;
        if ((this.hardware == null)
                || (this.hardware.getDevice() == null)) {
            throw new CardException("Hardware Interface parameter is invalid");
        }

        this.initialized = false;
        this.transport = new CcidReader(logger);
        this.answerToReset = new UsbDescriptor();
        // Placeholder session. open() replaces it, so state left from an earlier open does not
        // carry over.
        this.session = new DeviceDescriptorChecker(null, null, (byte)0x60);
    }

    /**
     * 카드 리더 펌웨어 버전 정보 확인 (응답이 6 또는 8바이트인 경우에만 유효)
     * @param version 버전을 저장하는 2바이트 배열
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    private int readVersion(byte[] version){
        int retval = 0;
        // 18 bytes is enough for either accepted reply length (6 or 8).
        byte[] rxBuffer = new byte[18];
        byte[] txBuffer;
        int[] length = new int[1];

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (hasHardware() == false) {
            retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(), 9); //class Instance is not allocated
        } else {
            txBuffer = new byte[] {
                    0x40, (byte) 0xC7, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };

            // Version request: an 8-byte vendor header with no payload.
            retval = this.transport.transmitData(this.hardware, this.deviceAddress, txBuffer, 8, rxBuffer, length);
            if(retval != 0){
                return retval;
            }
            TraceLog.logInt((byte) 4, TraceLog.callerLine(), length[0]);

            // Only a 6- or 8-byte reply counts as a version. Any other length gives error 19, and
            // version is left unchanged.
            if ((length[0] == 8) || (length[0] == 6)) {
                // The two version bytes are the last two of the reply: offsets 6 and 7 of an
                // 8-byte reply, 4 and 5 of a 6-byte one.
                version[0] = rxBuffer[length[0] - 2];
                version[1] = rxBuffer[length[0] - 1];

                retval = 0;

                TraceLog.logHexBytePair((byte) 4, TraceLog.callerLine(), version[0], version[1]);
            } else {
                retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(), 19);
            }

        }

        return retval;
    }

    /**
     * 현재 카드리더가 초기화 상태인지 확인
     * @return 초기화 상태 true 아닌 경우 false
     */
    private boolean isReady(){

        // False until open() completes and again after close().
        if (this.initialized == false){
            return false;
        }
        return true;
    }

    /**
     * 카드리더 하드웨어가 쓸 수 있는 상태인지 확인
     * @return 카드 리더를 쓸 수 있는 상태 : 가능_true 불가능_false
     */
    private boolean hasHardware(){
        // Both a missing interface and one that is not open count as unusable. Callers report
        // either case as error 9.
        if (this.hardware == null){
            return false;
        }
        if (this.hardware.isOpen() == false){
            return false;
        }
        return true;
    }

    /**
     * 연결된 장치가 USB 카드 리더(VID 0x058F, PID 0x9520)인지 확인
     * @return 해당 장치인 경우 true 아닌 경우 false
     */
    private boolean isSupportedDevice(){
        // Only USB readers with this exact vendor and product pair get a hardware reset and the
        // extra descriptor step in open().
        HardwareType type =  this.hardware.getHwType();

        switch(type){
            case eUSB:
                UsbDevice usbDevice = (UsbDevice)this.hardware.getDevice();
                if((usbDevice.getVendorId() == 0x058F) && (usbDevice.getProductId() == 0x9520)){
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * 연결된 카드리더와의 통신을 종료
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int close() {
        int retval;

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        }

        if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        } else {
            // Runs before opened is cleared, because loadFirmware refuses to run once the port is
            // marked closed. Type 1 sends the mode command and skips verification.
            this.loadFirmware((byte) 1);
            // The answer to reset is cleared before its reference is dropped, so a caller holding it
            // sees cleared fields.
            this.answerToReset.reset();
            this.headerReader = null;
            this.answerToReset.reset();
            this.answerToReset = null;
            this.initialized = false;
            // Cleared before power-off. If power-off fails, the reader is already marked closed
            // and uninitialised, but the transport is kept.
            this.opened = false;

            retval = this.transport.powerOff(this.hardware, this.deviceAddress);

            if (retval != 0){
                return retval;
            }
            // Dropped only after a successful power-off. A later close() returns error 9 or 4
            // instead of reaching this point.
            this.transport = null;
            this.session.reset();
        }

        return retval;
    }

    /**
     * 장치 주소를 설정한 뒤 카드 리더와 연결
     * @param dev 데이터 수신장치 주소
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int openWithMode(int dev){
        // The cast keeps only the low 8 bits of dev. For example, 0x105 becomes address 0x05.
        setDeviceAddress((byte)dev);
        return open();
    }


    /**
     * 스마트 카드 리더 state(카드 장착 여부) 확인
     * @param state 카드 상태(0, 1, 2) 출력 버퍼
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int readState(byte[] state) {

        int retval = 0;
        byte[] bCardState = new byte[1];
        byte[] bCardChangeCounter = new byte[1];

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9);
        }

        if (this.isReady() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9);
        }

        if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4);
        } else {
            if (state == null) {
                return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                        8);
            } else {
                retval = this.transport.getSlotStatus(this.hardware, this.deviceAddress, bCardState, bCardChangeCounter);
                TraceLog.logInt((byte) 4, TraceLog.callerLine(), retval);

                // Slot status code 2 is treated as success and the call carries on. Code 1 is
                // returned as is. Any other code also carries on but stays in retval.
                if (ResultCodes.toUnsigned(retval) == 2) {
                    retval = 0;
                } else if (ResultCodes.toUnsigned(retval) == 1) {
                    return retval;
                }

                this.session.getState();
                TraceLog.logHexByte((byte) 4, TraceLog.callerLine(), bCardState[0]);

                // Only the low two bits hold the card state. Value 3 matches no case, so state[0]
                // keeps whatever the caller put there.
                bCardState[0] &= 0x03;

                switch (bCardState[0]) {
                    case 0: {
                        state[0] = 0;
                        break;
                    }
                    case 1: {
                        state[0] = 1;
                        break;
                    }
                    case 2: {
                        state[0] = 2;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return retval;
    }

    /**
     * PPS send and Receive_APDU 전송
     * @param buffer APDU용 시스템 데이터 버퍼
     * @param length 전송 바이트 수
     * @param apdu 결과 데이터 저장 버퍼
     * @param outCount 결과 데이터 쓴 바이트 수
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int transceive(byte[] buffer, int length, byte[] apdu, int[] outCount) {

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        }

        if (this.isReady() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9);
        }

        if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        } else {
            // The raw buffer is passed on unchecked. A null buffer, apdu or outCount is left for
            // the transport to deal with.
            this.session.getMode();
            return this.transport.transmitData(this.hardware, this.deviceAddress, buffer, length, apdu,
                    outCount);
        }
    }

    /**
     * 하드웨어 인터페이스를 통해 일련번호 정보를 확인
     * @param serialNumber 입력 버퍼
     * @param devInfo 결과 정보를 저장할 버퍼
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int verify(byte[] serialNumber, byte[] devInfo) {
        int retval = 0;

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        } else if (this.isReady() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9);
        }

        if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        } else if((serialNumber == null) || (devInfo == null)) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    8); //Bad Parameter
        }

        try{
           // A false return from the interface and an exception thrown by it both give error 2.
           if (this.hardware.getSerialNumber(serialNumber, devInfo) == false){
               retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                       2);
           }
        }catch(Exception exception){
            retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    2);
        }

        return retval;
    }

    /**
     * 장치 어드레스 설정
     * @param deviceAddress 설정 데이터 수신장치 주소
     */
    public  void setDeviceAddress(byte deviceAddress){
        this.deviceAddress = deviceAddress;
    }

    /**
     * CARD READER F/W download
     * @param type 다운로드 모드 (1인 경우 코드 검증 단계를 수행하지 않음)
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int loadFirmware(byte type) {
        int retval;
        int[] outCount = new int[1];
        byte[] rxBuffer = new byte[16];
        byte[] txBuffer;
        int address;
        int length;
        int copyLength;
        byte contiCode;
        byte[] version = new byte[2];
        boolean verify;

        // The mode byte is logged twice: once as a decimal string and once as hex.
        TraceLog.logString((byte) 4, TraceLog.callerLine(), Integer.toString(type));
        TraceLog.logHexByte((byte) 4, TraceLog.callerLine(), type);

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        } else if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        }

        // The version read comes first. Its two bytes select the image to verify against in
        // FirmwareImage.
        retval = this.readVersion(version);

        verify = true;

        // 이 제품 범위에서는 버전 확인 실패를 무시하고 검증만 생략한다
        if ((this.productId >= 0x9520) && (this.productId <= 0x9526))
        {
            if (retval == 0) {
                retval = 0;
            } else {
                retval = 0;
                verify = false;
            }
        }

        // Type 1 (used by close) never verifies, whatever the version read returned.
        if (type == 1) {
            verify = false;
        }

        if (retval != 0) {
            return retval;
        }

        // The mode command carries the type in byte 2. It is sent even when verification will be
        // skipped.
        txBuffer = new byte[]{
                0x40, 0x50, type, 0x00, 0x00, 0x00, 0x00, 0x00
        };
        retval = this.transport.transmitData(this.hardware, this.deviceAddress, txBuffer, 8, rxBuffer, outCount);

        if (retval != 0) {
            return retval;
        }

        if (verify == false) {
            return retval;
        }

        try {

            FirmwareImage image = new FirmwareImage(version, type);

            // The download and read-back below run only when the image reports itself valid.
            // Otherwise retval stays at the mode command's result.
            verify = image.isValid();
            TraceLog.logString((byte) 4, TraceLog.callerLine(), Boolean.toString(verify));
            if (verify == true) {
                byte[] codeBuffer = new byte[256];
                byte seq;
                TraceLog.logByte((byte) 4, TraceLog.callerLine());
                if (this.hasHardware() == false) {
                    retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                            9); //class Instance is not allocated
                } else {

                    length = image.length;
                    // seq is a byte, and each 256-byte block is numbered by it.
                    address = seq = 0;

                    do {
                        for (int index = 0; index < 256; index++) {
                            codeBuffer[index] = 0x00;
                        }

                        // The final block is marked with contiCode 1 and may be short. Example:
                        // for a 600-byte image the blocks start at 0, 256 and 512, and the last
                        // one carries 88 bytes.
                        if ((address + 256) >= length) {
                            copyLength = length - address;
                            contiCode = 1;
                        } else {
                            copyLength = 256;
                            contiCode = 0;
                        }

                        // The buffer was cleared just above, so a short final block is sent padded
                        // with zeros to the full 256 bytes.
                        System.arraycopy(image.data, address, codeBuffer, 0, copyLength);

                        if (this.hasHardware() == false) {
                            retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                                    9); //class Instance is not allocated
                        } else {
                            outCount = new int[]{0};

                            txBuffer = new byte[256 + 8];
                            txBuffer[0] = 0x40;
                            // 0xC4 is the write-block command. Byte 2 is the block number and byte
                            // 3 the last-block flag.
                            txBuffer[1] = (byte) 0xc4;
                            txBuffer[2] = seq;
                            txBuffer[3] = contiCode;
                            txBuffer[4] = 0x00;
                            txBuffer[5] = 0x00;
                            txBuffer[6] = 0x00;
                            txBuffer[7] = 0x00;
                            System.arraycopy(codeBuffer, 0, txBuffer, 8, 256);

                            retval = this.transport.transmitData(this.hardware, this.deviceAddress, txBuffer, 256 + 8, null, outCount);
                        }

                        seq++;
                        // The next address is derived from seq, so blocks always sit on 256-byte
                        // boundaries.
                        address = seq << 8;

                    } while ((address <= length) && (address != length) && (address < (4096 / 2)));

                    // Read-back starts again from address 0 with block number 0.
                    address = 0; //reset
                    seq = 0;

                    do {
                        for (int index = 0; index < 256; index++) {
                            codeBuffer[index] = 0x00;
                        }

                        // Expected reply size before the call: 0x100 plus 10, that is 266.
                        outCount[0] = 0x100;

                        if (this.hasHardware() == false) {
                            retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                                    9); //class Instance is not allocated
                        } else {
                            txBuffer = new byte[]{
                                    0x40, (byte) 0xc5, seq, 0x00, 0x00, 0x00, 0x00, 0x00
                            };

                            outCount[0] += 10;
                            // 0xC5 reads back the block numbered seq into codeBuffer.
                            retval = this.transport.transmitData(this.hardware, this.deviceAddress, txBuffer, 8, codeBuffer, outCount);
                        }

                        if (retval != 0) {
                            break;
                        } else {
                            for (int index = 0; index < outCount[0]; index++) {
                                // The comparison stops at the end of the image, so padding bytes
                                // in the last block are not checked.
                                if (image.length <= (index + address)) {
                                    break;
                                }

                                if (image.data[index + address] != codeBuffer[index]) {
                                    TraceLog.logIntPair((byte) 4, TraceLog.callerLine(),
                                            address, index);
                                    retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                                            19);

                                    // Pushes the index past the buffer length so the loop ends on
                                    // the first mismatch. retval then holds error 19.
                                    index = codeBuffer.length;
                                    break;
                                }
                            }

                            if (retval != 0) { /* error */
                                break;
                            }
                        }

                        seq++;
                        // The address advances by the number of bytes actually returned, not by a
                        // fixed 256.
                        address += outCount[0];

                    } while (address < (4096 / 2));
                }
            }
        } catch (Exception exception) {
            // Any exception during image handling or transfer gives error 2.
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    2);
        }

        return retval;
    }

    /**
     * 카드 전원 제어 명령 실행
     * @param PDTCommand : 1: 전원 인가 및 펌웨어 정보 확인, -1: 전원 차단
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int runCommand(int PDTCommand) {
        int retval;
        int infoResult;
        int flagResult;
        byte[] txBuffer;
        byte[] rxBuffer = new byte[8 * 8];
        int[] outCount = new int[1];

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        } else if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        } else if (PDTCommand == 1) {
            // Power-on with byte 0x00. The reply is parsed into answerToReset below.
            retval = this.transport.powerOn(this.hardware, this.deviceAddress, (byte) 0x00,
                    rxBuffer, outCount);
            if (retval == 0) { /* success */
                this.answerToReset.parse(rxBuffer, outCount[0]);

                byte[] version = new byte[1];
                byte[] mode = new byte[1];
                byte[] infoStatus = new byte[1];
                int[] recvLen = new int[1];

                TraceLog.logByte((byte) 4, TraceLog.callerLine());

                byte[] bFwInfo = new byte[300];
                int[] oFwInfo = new int[1];

                TraceLog.logByte((byte) 4, TraceLog.callerLine());

                // 펌웨어 정보 조회 결과는 반환 값에 반영하지 않는다
                if (this.hasHardware() == false) {
                    infoResult = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                            9); //class Instance is not allocated
                } else {
                    txBuffer = new byte[]{
                            0x40, 0x56, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                    };
                    // Command 0x56 returns a block of at least 35 bytes. Bytes 32, 33 and 34 are
                    // read from it.
                    infoResult = this.transport.transmitData(this.hardware, this.deviceAddress, txBuffer,
                            8, bFwInfo, oFwInfo);
                    TraceLog.logInt((byte) 4, TraceLog.callerLine(), infoResult);

                    if (infoResult == 0) {
                        version[0] = bFwInfo[32];
                        mode[0] = bFwInfo[33];
                        infoStatus[0] = bFwInfo[34];

                        TraceLog.logHexByteTriple((byte) 4, TraceLog.callerLine(), version[0], mode[0], infoStatus[0]);
                    }
                }

                if (infoResult == 0) {
                    TraceLog.logHexByte((byte) 4, TraceLog.callerLine(), infoStatus[0]);

                    // The flag command is sent only when status byte 34 is 0x97.
                    if (infoStatus[0] == (byte) 0x97) {
                        byte[] protocolNumber = new byte[]{this.answerToReset.protocol};

                        TraceLog.logHexByte((byte) 4, TraceLog.callerLine(), protocolNumber[0]);

                        byte[] parametersReply;

                        int frameLength = 0;

                        // protocol selects the frame. Value 0 gives a 5-byte frame. Value 1
                        // gives a 7-byte frame with the T=1 waiting integers and IFSC.
                        if (this.answerToReset.protocol == 0) {

                            txBuffer = new byte[]{
                                    (byte) 0x96,
                                    0,
                                    this.answerToReset.guardTime,
                                    this.answerToReset.waitingInteger,
                                    0
                            };
                            parametersReply = new byte[5];
                            frameLength = 0x05;
                        } else if (this.answerToReset.protocol == 1) {
                            txBuffer = new byte[]{
                                    (byte) 0x96,
                                    0,
                                    this.answerToReset.guardTime,
                                    this.answerToReset.waitingIntegersT1,
                                    0,
                                    this.answerToReset.ifsc,
                                    0
                            };
                            parametersReply = new byte[7];

                            frameLength = 0x07;
                        } else {
                            // With any other protocol, null buffers and length 0 are passed on
                            // to transmitWithFlag.
                            txBuffer = null;
                            parametersReply = null;
                        }

                        flagResult = this.transport.transmitWithFlag(this.hardware, this.deviceAddress,
                                txBuffer, frameLength, parametersReply, recvLen, protocolNumber);
                    }
                }
            }
        } else if (PDTCommand == -1) {
            retval = this.transport.powerOff(this.hardware, this.deviceAddress);
            // The parsed answer to reset is cleared even when power-off reports an error.
            this.answerToReset.reset();
        } else {
            retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    8); //Bad Parameter
        }
        // The session is rebuilt only after a successful power command.
        if (retval == 0) {
            this.session.reset();
        }
        return retval;
    }

    /**
     * 카드 리더 상태 확인
     * @param status 상태 출력 버퍼 (기본 3, 응답이 0이면 1, 1이면 2)
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int queryStatus(byte[] status) {
        int retval;
        byte[] inBuffer = new byte[7];
        byte[] outBuffer = new byte[1];
        int[] length = new int[1];

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        } else if (this.isReady() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9);
        }

        if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        } else if (status == null) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    8); //Bad Parameter
        } else {
            // The default of 3 is kept for any reply byte other than 0 or 1.
            status[0] = 3;

            // The transport fills the reply length; the 7-byte inBuffer is passed in unchanged.
            retval = this.transport.transmitExtended(this.hardware, this.deviceAddress, inBuffer, length, outBuffer);
            if (retval != 0) {
                return retval;
            }

            TraceLog.logHexByte((byte) 4, TraceLog.callerLine(), outBuffer[0]);

            if (outBuffer[0] == 0x00) {
                status[0] = 1;
            } else if (outBuffer[0] == 0x01) {
                status[0] = 2;
            }

            //retval 은 transmitExtended 리턴 값 그대로 전달
        }
        return retval;
    }

    /**
     * 스마트 카드와 데이터 수신 교환
     * @param buffer input: buffer make up of smartcard transaction information
     * @param length input: 전송 바이트 수
     * @param apdu output: 결과 데이터
     * @param outCount output: 결과 데이터 쓴 바이트 수
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int transceiveSecure(byte[] buffer, int length, byte[] apdu, int[] outCount) {
        int retval;

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        if (this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        } else if (this.isReady() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9);
        } else if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        } else if ((buffer == null) || (apdu == null) || (outCount == null)) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    8);
        } else {
            // outCount[0] is passed in as the caller's capacity, and the transport then overwrites
            // it.
            retval = this.transport.transmitChained(this.hardware, this.deviceAddress, buffer, length,
                    apdu, outCount, outCount[0]);

            this.session.getMode();
        }
        return retval;
    }

    /**
     *  펌웨어 정보 문자열 반환
     * @return 펌웨어 정보 문자열, 연결되지 않은 경우 null
     */
    public String getVersion() {

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        // Returns null after close(), because close() clears answerToReset.
        if (this.opened == false) {
            return null;
        } else if (this.answerToReset == null) {
            return null;
        } else {
            return this.answerToReset.getHexDump();
        }
    }
    public int getStatus(){
        if(this.hasHardware() == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    9); //class Instance is not allocated
        } else if (this.opened == false) {
            return TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                    4); //Port is not opened
        }
        return this.transport.getStatus();
    }

    /**
     * 카드 리더와 연결(사전에 USB 디바이스 정보가 지정되어 있는 상태)
     * @return 정상 시 0 아닌 경우 오류 코드
     */
    public int open(){
        int retval = 0;
        byte[] rxBuffer;
        boolean ready = false;
        int headerValue;

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        // Returns a plain 8, not an encoded code, unlike the other checks.
        if ((this.hardware == null) || (this.hardware.getDevice() == null)) {
            return 8; //Bad Parameter
        }

        // close() drops the transport and the answer to reset; a new open() makes them again.
        if (this.transport == null) {
            this.transport = new CcidReader(this.logger);
        }
        if (this.answerToReset == null) {
            this.answerToReset = new UsbDescriptor();
        }

        if (isSupportedDevice()) {
            try {
                // Only the 0x058F/0x9520 reader is reset. If the reset fails, open stops with 19
                // and nothing is marked open.
                this.hardware.resetDevice();
            } catch (HardwareException e) {
                e.printStackTrace();
                retval = 19;
                return retval;
            }
        }

        TraceLog.logByte((byte) 4, TraceLog.callerLine());
        if (this.hasHardware() == true) {
            this.headerReader = new CardHeaderReader(this.hardware);
            // The header value reported by the boot loader sets the transport's maximum message
            // length before any command is sent.
            headerValue = this.headerReader.getHeaderValue();
            this.transport.setMaxMessageLength(headerValue);
        }

        this.session = new DeviceDescriptorChecker(null, null, (byte) 0x60);

        HardwareType type =  this.hardware.getHwType();
        rxBuffer = new byte[2];

        TraceLog.logByte((byte) 4, TraceLog.callerLine());

        switch(type){
            case eUSB:
                UsbDevice usbDevice = (UsbDevice)this.hardware.getDevice();

                // Two vendor IDs are accepted. Every other vendor, and every non-USB type, fails
                // the open.
                if((usbDevice.getVendorId() == 0x058F) || (usbDevice.getVendorId() == 0x2CE3)){
                    ready = true;

                    this.productId = usbDevice.getProductId();

                    if ((this.productId >= 0x9520) && (this.productId <= 0x9526)) {
                        retval = this.readVersion(rxBuffer);
                        if (retval == 0) {
                            ready = true;
                        } else if (UsbDescriptor.matchesDeviceCode(this.hardware, usbDevice.getProductId()) == true) {
                            ready = true;
                        } else {
                            ready = false;
                        }
                    } else {
                        retval = this.readVersion(rxBuffer);
                        if (retval == 0) {
                            ready = true;
                        } else {
                            ready = false;
                        }
                    }
                }else {
                    //추가 지원모드 USB 디바이스는 여기에 추가

                    ready = false;
                }

                break;
            default:
                ready = false;
                break;
        }

        if (ready == true) {
            // Set before the descriptor step, because transmitData users below expect the port to
            // be open.
            this.opened = true; //change USB Status

            if(isSupportedDevice() == true ){
                if(CcidReader.matchDescriptor(this.hardware) == true){
                    rxBuffer = new byte[8];
                    int[] outCount = new int[1];

                    TraceLog.logByte((byte) 4, TraceLog.callerLine());

                    if (this.hasHardware() == false) {
                        retval = TraceLog.encodeCode((byte) 4, TraceLog.callerLine(),
                                9); //class Instance is not allocated
                    } else {
                        // Vendor command 0xA1, sent only when the descriptor matches. Any failure
                        // makes open() return 19 after opened is already set.
                        byte[] txBuffer = new byte[] {
                                0x40, (byte)0xA1, 0x05, (byte)0x8F, 0x20, 0x00, 0x00, 0x00
                        };

                        retval = this.transport.transmitData(this.hardware, this.deviceAddress, txBuffer, 8, rxBuffer, outCount);
                    }

                    if (retval != 0) {
                        retval = 19;
                        return retval;
                    }
                }
            }

            // Leaves the card powered off after open. The power-off result is discarded, and
            // open() reports 0.
            retval = this.runCommand(-1);
            this.initialized = true;
            retval = 0;
        }else{
            //detach ...
            //hw 인터페이스 오류는 오픈 조건을 맞추지 못함.
            this.hardware = null;
            this.transport = null;
            this.answerToReset = null;
            retval = 4;
        }
        return retval;  
    }
}
