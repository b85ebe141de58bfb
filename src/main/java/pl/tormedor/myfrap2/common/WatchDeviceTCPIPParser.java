/*
 * Converts between app settings and the bracketed text frames a tracking watch exchanges over a
 * TCP/IP channel. Each request builder takes the device id from the part of an email before '@',
 * builds a comma-separated body, and wraps it as "[??*id*LLLL*body]", where LLLL is the body
 * length in four hex digits. parse splits an incoming "[manufacturer*id*length*type]" frame and
 * maps the type to a ReponseType. SOS and PEDO requests store the values they send in fields, and
 * parse copies them into the matching reply, so a reply carries whatever was last generated on the
 * same instance. Every generateRequest method except generateRequestSurl returns null when the
 * email yields no id.
 */
package pl.tormedor.myfrap2.common;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Parser for tracking device commands using the TCPIP channel
 */

public class WatchDeviceTCPIPParser extends WatchDeviceParser {
    /**
     * Written by each generateRequestSos overload, with "" for any slot that overload doesn't
     * take, and read back by parse for an SOS reply; null until an SOS request has been built.
     */
    private String lastsosNumber1;
    private String lastsosNumber2;
    private String lastsosNumber3;
    /**
     * Boxed so it can stay null until generateRequestPedo runs; parse hands it out as is for a
     * PEDO reply.
     */
    private Boolean lastPedoState;

    //funkcja zwraca token odzielony znakiem delimiter, zaczynając od startAt
    private String nextToken (String src, String delimiter, int startAt) {
        // Returns null when the delimiter doesn't occur at or after startAt, and an empty string
        // when the delimiter sits right at startAt.
        int pos = src.indexOf(delimiter,startAt);
        if(pos>=0) {
            return src.substring(startAt, pos);
        } else return null;
    }

    /**
     * Returns null for text not wrapped in "[" and "]" or missing any of the three '*' separators.
     * A well-formed frame with an unknown type still returns a result, with success set to false.
     * For example, "[AB*1234567890*0004*FIND]" gives manufacturer "AB", id "1234567890" and type
     * "FIND": pos moves 1, then 4, then 15, then 20. The type runs to the first ']' after the
     * third '*', so anything after the type word up to that bracket is part of type.
     */
    @Override
    public WatchDeviceParserResult parse(String from) {
        if(from.startsWith("[") && from.endsWith("]")) {
            WatchDeviceParserResult result = new WatchDeviceParserResult();
            //analiza wiadomości, zakładamy że nie ma błędów i składnia się zgadza...
            int pos = 1;
            // After each token, pos skips its characters plus one for the '*' that ended it, so
            // the next search begins just after that separator.
            if((result.manufacturer=nextToken(from, "*", pos))==null) return null; pos += result.manufacturer.length(); pos++;
            if((result.id=nextToken(from, "*", pos))==null) return null; pos += result.id.length(); pos++;
            // The length field only advances pos; its value isn't compared with the type text.
            String length = nextToken(from, "*", pos);if(length==null) return null; pos += length.length(); pos++;
            if((result.type=nextToken(from,  "]", pos))==null) return null;
            // success is set before matching and is cleared only by the final else, so every
            // listed type keeps it true.
            result.success = true;
            //ustal typ komunikatu
            if (result.type.equals("REMIND")) result.responseType = ReponseType.RESP_REMIND;
            else if (result.type.equals("FLOWER")) result.responseType = ReponseType.RESP_FLOWER;
            else if (result.type.equals("FIND")) result.responseType = ReponseType.RESP_FIND;
            else if (result.type.equals("WALKTIME")) result.responseType = ReponseType.RESP_WALKTIME;
            else if (result.type.equals("SOS")) result.responseType = ReponseType.RESP_SOS;
            else if (result.type.equals("WHITELIST1")) result.responseType = ReponseType.RESP_WHITELIST1;
            else if (result.type.equals("WHITELIST2")) result.responseType = ReponseType.RESP_WHITELIST2;
            else if (result.type.equals("LZ")) result.responseType = ReponseType.RESP_LZ;
            else if (result.type.equals("PHB")) result.responseType = ReponseType.RESP_PHB;
            else if (result.type.equals("PHB2")) result.responseType = ReponseType.RESP_PHB2;
            else if (result.type.equals("CENTER")) result.responseType = ReponseType.RESP_CENTER;
            else if (result.type.equals("LOWBAT")) result.responseType = ReponseType.RESP_LOWBAT;
            else if (result.type.equals("REMOVESMS")) result.responseType = ReponseType.RESP_REMOVESMS;
            else if (result.type.equals("SOSSMS")) result.responseType = ReponseType.RESP_SOSSMS;
            else if (result.type.equals("MONITOR")) result.responseType = ReponseType.RESP_MONITOR;
            else if (result.type.equals("UPLOAD")) result.responseType = ReponseType.RESP_UPLOAD;
            else if (result.type.equals("SILENCETIME")) result.responseType = ReponseType.RESP_SILENCETIME;
            else if (result.type.equals("SLEEPTIME")) result.responseType = ReponseType.RESP_SLEEPTIME;
            else if (result.type.equals("ppr")) result.responseType = ReponseType.RESP_ppr; //ppr pending position request
            else if (result.type.equals("POWEROFF")) result.responseType = ReponseType.RESP_POWER_OFF;
            else if (result.type.equals("PROFILE")) result.responseType = ReponseType.RESP_PROFILE;
            else if (result.type.equals("MESSAGE")) result.responseType = ReponseType.RESP_MESSAGE;
            else if (result.type.equals("PW")) result.responseType = ReponseType.RESP_PASSWORD;
            else if (result.type.equals("PEDO")) result.responseType = ReponseType.RESP_PEDO;
            else if (result.type.equals("ppr")) result.responseType = ReponseType.RESP_ppr;
            else if (result.type.equals("rcapture")) result.responseType = ReponseType.RESP_rcapture;
            else if (result.type.equals("UPLOAD")) result.responseType = ReponseType.RESP_UPLOAD;
            else if (result.type.equals("CR")) result.responseType = ReponseType.RESP_CR;
            else if (result.type.equals("TK")) result.responseType = ReponseType.RESP_AUDIOUPLOAD;
            else result.success = false;
            //zapisz ostatnie numery SOS
            if(result.responseType==ReponseType.RESP_SOS) {
                // The numbers come from the latest generateRequestSos call on this instance, not
                // from the incoming frame. If no SOS request was built, all three are null.
                result.sos1 = lastsosNumber1;
                result.sos2 = lastsosNumber2;
                result.sos3 = lastsosNumber3;
            }
            //zapisz stan alertu sensora pedometru
            if(result.responseType==ReponseType.RESP_PEDO) {
                // Like the SOS numbers, this comes from the latest generateRequestPedo call. It is
                // null if that never ran.
                result.pedoenabled = lastPedoState;
            }
            return result;
        } else return null;
    }

    /**
     * Returns the text before the first '@'. A missing '@' (index -1) or a leading '@' (index 0)
     * both give null, which every request builder turns into a null return.
     */
    private String idFromEmail(String email) {
        int ats = email.indexOf('@');
        if(ats>0) {
            return email.substring(0,ats);
        } else return null;
    }

    /**
     * Pads the hex length with zeros and keeps the last four digits. A body of 2 characters gives
     * "0002" and one of 26 gives "001a". The count is in UTF-16 chars, and a length of 0x10000 or
     * more keeps only its low four hex digits.
     */
    private String sizeInHex(String message) {
        String hexsize = "000000000000000"+Integer.toHexString(message.length());
        return hexsize.substring(hexsize.length()-4);
    }

    /**
     * This channel can't carry the server-address command. Callers get a RuntimeException rather
     * than null.
     */
    @Override
    public String generateRequestSurl(String password, String email, String serverUrl, int serverPort) {
        throw new RuntimeException("Use SMS channel for that");
    }

    /**
     * Body "TS" has length 2, so the frame is "[??*id*0002*TS]".
     */
    @Override
    public String generateRequestTs(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "TS";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Encodes the text as UTF-16LE bytes, two bytes per BMP character, and passes them to
     * bytesToHex. On UnsupportedEncodingException it prints the trace and returns "", so the
     * caller still gets a frame with an empty field.
     */
    private String String2HexString(String string) {
        try {
            byte[] bytes = string.getBytes("UTF-16LE");
            return bytesToHex(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Always produces exactly five slots, each starting with a comma. A filled slot is
     * "number,hexname", and pairs past the fifth are ignored. One pair gives ",num,hex,,,," and an
     * empty list gives ",,,,,".
     */
    public String generateNumberList4PHB(List<Pair<String,String>> numbers) {
        String param = "";
        for(int a=0;a<5;a++) {
            param += ",";
            if(numbers.size()>a) {
                String name = numbers.get(a).first;
                param += MyFriendsHelper.normalizePhone(numbers.get(a).second)+","+String2HexString(name);
            }
        }
        return param;
    }

    /**
     * Same five-slot layout as the PHB list, one normalized number per slot. Two numbers give
     * ",n1,n2,,," and extra entries beyond five are dropped.
     */
    public String generateNumberList4Whitelist(List<String> numbers) {
        String param = "";
        for(int a=0;a<5;a++) {
            param += ",";
            if(numbers.size()>a) {
                param += MyFriendsHelper.normalizePhone(numbers.get(a));
            }
        }
        return param;
    }

    /**
     * The body is "PHB" followed straight by the five-slot list, because the list already starts
     * with its own comma.
     */
    @Override
    public String generateRequestPhb(String password, String email, List<Pair<String, String>> numbers) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "PHB"+generateNumberList4PHB(numbers);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Same list layout as generateRequestPhb, only the command word differs.
     */
    @Override
    public String generateRequestPhb2(String password, String email, List<Pair<String, String>> numbers) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "PHB2"+generateNumberList4PHB(numbers);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Both branches build the same frame shape. Only the trailing flag differs, 1 for on and 0 for
     * off.
     */
    @Override
    public String generateRequestPhbOnOff(String password, String email, boolean onOff) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body;
        if(onOff) {
            body = "PHBONOFF,1";
            return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
        } else {
            body = "PHBONOFF,0";
            return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
        }
    }

    /**
     * The three numbers are kept in fields before the frame is built, so a later SOS reply passed
     * to parse reports them.
     */
    @Override
    public String generateRequestSos(String password, String email, String sos1Number, String sos2Number, String sos3Number) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        lastsosNumber1 = sos1Number;
        lastsosNumber2 = sos2Number;
        lastsosNumber3 = sos3Number;
        String body = "SOS,"+sos1Number+","+sos2Number+","+sos3Number;
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The third slot is sent empty and stored as "", so the body ends with a bare comma, e.g.
     * "SOS,a,b,".
     */
    @Override
    public String generateRequestSos(String password, String email, String sos1Number, String sos2Number) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        lastsosNumber1 = sos1Number;
        lastsosNumber2 = sos2Number;
        lastsosNumber3 = "";
        String body = "SOS,"+sos1Number+","+sos2Number+","+"";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Slots two and three are sent and stored as "", giving a body like "SOS,a,,".
     */
    @Override
    public String generateRequestSos(String password, String email, String sos1Number) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        lastsosNumber1 = sos1Number;
        lastsosNumber2 = "";
        lastsosNumber3 = "";

        String body = "SOS,"+sos1Number+","+""+","+"";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Body "FIND" is 4 characters long, so the length field is "0004".
     */
    @Override
    public String generateRequestFind(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "FIND";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The requested state is stored before sending, so parse can attach it to the PEDO reply.
     */
    @Override
    public String generateRequestPedo(String password, String email, boolean state) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        lastPedoState = state;
        // true becomes "PEDO,1" and false becomes "PEDO,0".
        int onoff = state?1:0;
        String body = "PEDO,"+onoff;
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    @Override
    public String generateRequestLz(String password, String email, long timezoneHours, long timezoneMinutes, int language) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        // A positive offset gets an explicit "+", a negative one already carries "-", and zero
        // stays bare. For example, language 1, hours 5 and minutes 30 give "LZ,1,+5.5". Any
        // timezoneMinutes other than 30 adds nothing.
        String body = "LZ,"+language+","+(timezoneHours>0?"+":"")+timezoneHours;
        if(timezoneMinutes==30) {
            body += ".5";
        }
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Fixed body "CR" with length "0002". parse maps a CR reply to RESP_CR.
     */
    @Override
    public String generateRequestCr(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "CR";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The lowercase body "ppr" must match the case parse checks for when the reply comes back.
     */
    @Override
    public String generateRequestPPR(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "ppr";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Fixed body "POWEROFF", 8 characters, so the length field is "0008".
     */
    @Override
    public String generateRequestPowerOff(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "POWEROFF";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The text goes out as hex of its UTF-16LE bytes. The length field counts the hex characters
     * plus "MESSAGE,", not the original text.
     */
    @Override
    public String generateRequestMessage(String password, String email, String message) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "MESSAGE,"+String2HexString(message);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The profile number is written in decimal with no range check.
     */
    @Override
    public String generateRequestProfile(String password, String email, int profile) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "PROFILE,"+profile;
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The center number is inserted exactly as given, without the normalizePhone step the list
     * builders apply.
     */
    @Override
    public String generateRequestCenter(String password, String email, String centerNumber) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "CENTER,"+centerNumber;
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The boxed value is concatenated directly, so a null upload becomes the text "UPLOAD,null".
     */
    @Override
    public String generateRequestUpload(String password, String email, Integer upload) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "UPLOAD,"+upload;
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * An empty old password sends only "PW,new". Otherwise the body is "PW,old,PW,new", with the
     * command word repeated.
     */
    @Override
    public String generateRequestPassword(String oldPassword, String newPassword, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body;
        if(oldPassword.isEmpty()) {
            body = "PW,"+newPassword;
        } else {
            body = "PW,"+oldPassword+",PW,"+ newPassword;
        }

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The hearts count is appended in decimal after "FLOWER,".
     */
    @Override
    public String generateRequestFlower(String password, String email, int hearts) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "FLOWER,";
        body += hearts;

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * All three reminder slots are sent as "00:00-0".
     */
    @Override
    public String generateRequestRemind(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "REMIND,00:00-0,00:00-0,00:00-0";

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Slots two and three are filled with "00:00-0". The body always carries three comma-separated
     * slots.
     */
    @Override
    public String generateRequestRemind(String password, String email, WatchDeviceBuzzer buzzer1) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "REMIND,";
        body += buzzer1.toWatchCommand();
        body += ",00:00-0,00:00-0";

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The third slot is filled with "00:00-0" after the two given buzzers.
     */
    @Override
    public String generateRequestRemind(String password, String email, WatchDeviceBuzzer buzzer1, WatchDeviceBuzzer buzzer2) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "REMIND,";
        body += buzzer1.toWatchCommand();
        body += ",";
        body += buzzer2.toWatchCommand();
        body += ",00:00-0";

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * All three slots come from the buzzers' own toWatchCommand output, with no padding.
     */
    @Override
    public String generateRequestRemind(String password, String email, WatchDeviceBuzzer buzzer1, WatchDeviceBuzzer buzzer2, WatchDeviceBuzzer buzzer3) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "REMIND,";
        body += buzzer1.toWatchCommand();
        body += ",";
        body += buzzer2.toWatchCommand();
        body += ",";
        body += buzzer3.toWatchCommand();

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * All three quiet-time ranges are sent as "00:00-00:00".
     */
    @Override
    public String generateRequestDontDisturb(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "SILENCETIME,";
        body += "00:00-00:00,";
        body += "00:00-00:00,";
        body += "00:00-00:00";

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The given range fills the first slot. The two remaining slots are "00:00-00:00", and the
     * comma before the last one is added on the next line.
     */
    @Override
    public String generateRequestDontDisturb(String password, String email, DisturbTime disturb1) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "SILENCETIME,";
        body += disturb1.toWatchCommand();
        body += ",00:00-00:00,";
        body += "00:00-00:00";

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Only the third slot is padded with "00:00-00:00".
     */
    @Override
    public String generateRequestDontDisturb(String password, String email, DisturbTime disturb1, DisturbTime disturb2) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "SILENCETIME,";
        body += disturb1.toWatchCommand();
        body += ",";
        body += disturb2.toWatchCommand();
        body += ",00:00-00:00";

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * All three slots come from the given ranges. The enabled flag isn't consulted here, unlike in
     * generateRequestSleepTime.
     */
    @Override
    public String generateRequestDontDisturb(String password, String email, DisturbTime disturb1, DisturbTime disturb2, DisturbTime disturb3) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "SILENCETIME,";
        body += disturb1.toWatchCommand();
        body += ",";
        body += disturb2.toWatchCommand();
        body += ",";
        body += disturb3.toWatchCommand();

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Only one range is sent, so the body is either the range from toWatchCommand or
     * "SLEEPTIME,00:00-00:00".
     */
    @Override
    public String generateRequestSleepTime(String password, String email, DisturbTime sleepTime) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body;

        // A null or disabled sleepTime sends the all-zero range instead of calling toWatchCommand.
        if(sleepTime!=null && sleepTime.enabled) {
            body = "SLEEPTIME,";
            body += sleepTime.toWatchCommand();
        } else {
            body = "SLEEPTIME,";
            body += "00:00-00:00";
        }

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    @Override
    public String generateRequestWalktime(String password, String email, DisturbTime walkTime1, DisturbTime walkTime2, DisturbTime walkTime3) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }

        String body;
        // A null or disabled walkTime1 sends all three slots as "00:00-00:00"; a null or disabled
        // walkTime2 or walkTime3 sends its own slot so.
        if(walkTime1!=null && walkTime1.enabled) {
            body = "WALKTIME,";
            body += walkTime1.toWatchCommand();
            // Only null is tested here. A non-null walkTime2 or walkTime3 is always sent through
            // toWatchCommand, whatever its enabled flag.
            body += ","+(walkTime2!=null ? walkTime2.toWatchCommand() : "00:00-00:00")+",";
            body += (walkTime3!=null ? walkTime3.toWatchCommand() : "00:00-00:00");
        } else {
            body = "WALKTIME,";
            body += "00:00-00:00,";
            body += "00:00-00:00,";
            body += "00:00-00:00";
        }

        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Lowercase "rcapture" matches the reply type parse maps to RESP_rcapture.
     */
    @Override
    public String generateRequestRemotePicture(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "rcapture";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Uses the five-slot whitelist layout, so an empty list yields "WHITELIST1,,,,,".
     */
    @Override
    public String generateRequestWhitelist1(String password, String email, List<String> numbers) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "WHITELIST1"+generateNumberList4Whitelist(numbers);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Same layout as generateRequestWhitelist1, under the second command word.
     */
    @Override
    public String generateRequestWhitelist2(String password, String email, List<String> numbers) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "WHITELIST2"+generateNumberList4Whitelist(numbers);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The boolean is sent as 1 or 0.
     */
    @Override
    public String generateRequestLowbat(String password, String email, boolean state) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "LOWBAT,"+(state?1:0);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Sent under the command word "REMOVESMS" with 1 or 0, and parse maps a REMOVESMS reply to
     * RESP_REMOVESMS.
     */
    @Override
    public String generateRequestRemoveSensor(String password, String email, boolean state) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "REMOVESMS,"+(state?1:0);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * Sent as "SOSSMS" with 1 or 0.
     */
    @Override
    public String generateRequestSosSensor(String password, String email, boolean state) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "SOSSMS,"+(state?1:0);
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The number is sent as given, with no normalization.
     */
    @Override
    public String generateRequestMonitor(String password, String email, String number) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "MONITOR,"+number;
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

    /**
     * The body is "TK," with an empty argument, so the length is "0003". parse maps a TK reply to
     * RESP_AUDIOUPLOAD.
     */
    @Override
    public String generateRequestAudioFile(String password, String email) {
        String id = idFromEmail(email);
        if(id==null) {
            return null;
        }
        String body = "TK,";
        return "[??*"+id+"*"+sizeInHex(body)+"*"+body+"]";
    }

}
