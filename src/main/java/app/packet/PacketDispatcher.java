/*
 * Routes each incoming Packet to listeners chosen by its numeric type. dispatch first hands the
 * raw packet to every pre-handler. It then switches on packet.getType(), wraps the packet in the
 * event class tied to that opcode, and calls each handler in that opcode's list in registration
 * order. For opcodes 18, 19, 21, 34, 101, 142 and 20, the event then also goes to the built-in
 * sink or tracker. writeAll fans a PacketWriter out to the write handlers, and the addOpNHandler
 * methods append to the per-opcode lists that dispatch reads. Because the class implements
 * PreHandler and WriteHandler, it can be passed wherever either interface is expected.
 */
package app.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches typed packets to registered handlers.
 */
public class PacketDispatcher implements PreHandler, WriteHandler {
    /**
     * The Notes given to the constructor, stored as passed with no null check and never
     * reassigned.
     */
    private final Notes source;
    // Also receives the events of opcodes 18, 19, 21, 34, 101 and 142.
    private final PacketSink sink;
    // Also receives the events of opcode 20.
    private final ScanSettings2 tracker;

    /**
     * Listeners that see every packet as the raw Packet, before any typed event is built, whatever
     * the opcode and even when no case matches it. They run in list order.
     */
    private final List<PreHandler> preHandlers;
    /**
     * Targets for writeAll, called in list order with the same PacketWriter. They are kept apart
     * from the dispatch lists, so a WriteHandler here never sees incoming packets through this
     * class.
     */
    private final List<WriteHandler> writeHandlers;

    /**
     * One list per opcode: handlersOpN serves the packet type N, and its element type is the
     * handler type that the matching case in dispatch loops over. Element types follow no single
     * naming scheme, so opcode 0 uses Prefs and opcode 9 uses RectF2. Match a list to its case by
     * the number in the field name, never by the type name. Each list is final, so it can only be
     * changed in place.
     */
    private final List<Prefs> handlersOp0;
    private final List<WorkoutType> handlersOp49;
    private final List<Codec> handlersOp162;
    private final List<Op35Handler> handlersOp35;
    private final List<ChoiceDialog2> handlersOp106;
    private final List<AppAlertDialog2> handlersOp1;
    private final List<Op37Handler> handlersOp37;
    private final List<Op38Handler> handlersOp38;
    private final List<GermanAnnouncer> handlersOp39;
    private final List<Op2Handler> handlersOp2;
    private final List<Op3Handler> handlersOp3;
    private final List<Op4Handler> handlersOp4;
    private final List<Op5Handler> handlersOp5;
    private final List<Op6Handler> handlersOp6;
    private final List<Op127Handler> handlersOp127;
    private final List<Op159Handler> handlersOp159;
    private final List<Op188Handler> handlersOp188;
    private final List<Op7Handler> handlersOp7;
    private final List<Op12Handler> handlersOp12;
    private final List<Op8Handler> handlersOp8;
    private final List<SortedItemList> handlersOp53;
    private final List<Op131Handler> handlersOp131;
    private final List<RectF2> handlersOp9;
    private final List<Op10Handler> handlersOp10;
    private final List<Op258Handler> handlersOp258;
    private final List<LocalizedName> handlersOp262;
    private final List<SensorType> handlersOp259;
    private final List<Log2> handlersOp15;
    private final List<Op34Handler> handlersOp34;
    private final List<Op18Handler> handlersOp18;
    private final List<Op19Handler> handlersOp19;
    private final List<Op101Handler> handlersOp101;
    private final List<Op20Handler> handlersOp20;
    private final List<Op21Handler> handlersOp21;
    private final List<SwatchColor> handlersOp23;
    private final List<Op72Handler> handlersOp72;
    private final List<Op78Handler> handlersOp78;
    private final List<Op128Handler> handlersOp128;
    private final List<DistanceUnit> handlersOp129;
    private final List<Op160Handler> handlersOp160;
    private final List<Op161Handler> handlersOp161;
    private final List<Op164Handler> handlersOp164;
    private final List<MessageDialog> handlersOp165;
    private final List<Op208Handler> handlersOp208;
    private final List<Op209Handler> handlersOp209;
    private final List<Op167Handler> handlersOp167;
    private final List<Op210Handler> handlersOp210;
    private final List<SensorRegistry> handlersOp169;
    private final List<WheelSize> handlersOp174;
    private final List<Op177Handler> handlersOp177;
    private final List<SafeFrameLayout> handlersOp178;
    private final List<Op184Handler> handlersOp184;
    private final List<Op185Handler> handlersOp185;
    private final List<Op186Handler> handlersOp186;
    private final List<Op187Handler> handlersOp187;
    private final List<Op225Handler> handlersOp225;
    private final List<Op285Handler> handlersOp285;
    private final List<IntervalNameKey> handlersOp31;
    private final List<Op32Handler> handlersOp32;
    private final List<Op148Handler> handlersOp148;
    private final List<Op149Handler> handlersOp149;
    private final List<ZoneLabel> handlersOp150;
    private final List<Op142Handler> handlersOp142;
    private final List<Op151Handler> handlersOp151;
    private final List<Op26Handler> handlersOp26;
    private final List<ElevationLookup> handlersOp158;
    private final List<Op27Handler> handlersOp27;
    private final List<Op264Handler> handlersOp264;
    private final List<HeartRateAlertPrefs> handlersOp28;
    private final List<Op33Handler> handlersOp33;
    private final List<Op30Handler> handlersOp30;
    private final List<Op51Handler> handlersOp51;
    private final List<Op103Handler> handlersOp103;
    private final List<Op55Handler> handlersOp55;
    private final List<SpeechToken> handlersOp132;
    private final List<FormFactor> handlersOp227;
    private final List<Op145Handler> handlersOp145;
    private final List<FontSpec> handlersOp82;
    private final List<Op80Handler> handlersOp80;
    private final List<Op81Handler> handlersOp81;
    private final List<Op200Handler> handlersOp200;
    private final List<Op201Handler> handlersOp201;
    private final List<Op202Handler> handlersOp202;
    private final List<Op206Handler> handlersOp206;
    private final List<ActivityTypeInfo> handlersOp207;
    private final List<Op268Handler> handlersOp268;
    private final List<Op317Handler> handlersOp317;
    private final List<Op105Handler> handlersOp105;

    /**
     * All state is built here, so after construction every list is empty, and the sink and tracker
     * are new. A dispatch right after construction therefore still runs pre-handlers (none yet),
     * builds the event for a known opcode, and feeds the sink or tracker for the seven opcodes
     * that use them.
     */
    public PacketDispatcher(Notes source) {
        // Stored as given; a null argument is accepted here without complaint.
        this.source = source;
        // Built here rather than passed in, so callers cannot share one sink between dispatchers
        // through this constructor.
        this.sink = new PacketSink();
        this.tracker = new ScanSettings2();

        // Both general lists start empty and keep insertion order, because dispatch and writeAll
        // walk them front to back.
        preHandlers = new ArrayList<>();
        writeHandlers = new ArrayList<>();

        // Every per-opcode list must exist before dispatch runs: a list left null would make the
        // for-each over it throw NullPointerException as soon as a packet of that opcode arrives.
        // That holds even when no handler was ever registered for it.
        handlersOp0 = new ArrayList<>();
        handlersOp49 = new ArrayList<>();
        handlersOp162 = new ArrayList<>();
        handlersOp35 = new ArrayList<>();
        handlersOp106 = new ArrayList<>();
        handlersOp1 = new ArrayList<>();
        handlersOp37 = new ArrayList<>();
        handlersOp38 = new ArrayList<>();
        handlersOp39 = new ArrayList<>();
        handlersOp2 = new ArrayList<>();
        handlersOp3 = new ArrayList<>();
        handlersOp4 = new ArrayList<>();
        handlersOp5 = new ArrayList<>();
        handlersOp6 = new ArrayList<>();
        handlersOp127 = new ArrayList<>();
        handlersOp159 = new ArrayList<>();
        handlersOp188 = new ArrayList<>();
        handlersOp7 = new ArrayList<>();
        handlersOp12 = new ArrayList<>();
        handlersOp8 = new ArrayList<>();
        handlersOp53 = new ArrayList<>();
        handlersOp131 = new ArrayList<>();
        handlersOp9 = new ArrayList<>();
        handlersOp10 = new ArrayList<>();
        handlersOp258 = new ArrayList<>();
        handlersOp262 = new ArrayList<>();
        handlersOp259 = new ArrayList<>();
        handlersOp15 = new ArrayList<>();
        handlersOp34 = new ArrayList<>();
        handlersOp18 = new ArrayList<>();
        handlersOp19 = new ArrayList<>();
        handlersOp101 = new ArrayList<>();
        handlersOp20 = new ArrayList<>();
        handlersOp21 = new ArrayList<>();
        handlersOp23 = new ArrayList<>();
        handlersOp72 = new ArrayList<>();
        handlersOp78 = new ArrayList<>();
        handlersOp128 = new ArrayList<>();
        handlersOp129 = new ArrayList<>();
        handlersOp160 = new ArrayList<>();
        handlersOp161 =new ArrayList<>();
        handlersOp164 = new ArrayList<>();
        handlersOp165 = new ArrayList<>();
        handlersOp208 = new ArrayList<>();
        handlersOp209 = new ArrayList<>();
        handlersOp167 = new ArrayList<>();
        handlersOp210 = new ArrayList<>();
        handlersOp169 = new ArrayList<>();
        handlersOp174 = new ArrayList<>();
        handlersOp177 = new ArrayList<>();
        handlersOp178 = new ArrayList<>();
        handlersOp184 = new ArrayList<>();
        handlersOp185 = new ArrayList<>();
        handlersOp186 = new ArrayList<>();
        handlersOp187 = new ArrayList<>();
        handlersOp225 = new ArrayList<>();
        handlersOp285 = new ArrayList<>();
        handlersOp31 = new ArrayList<>();
        handlersOp32 = new ArrayList<>();
        handlersOp148 = new ArrayList<>();
        handlersOp149 = new ArrayList<>();
        handlersOp150 = new ArrayList<>();
        handlersOp142 = new ArrayList<>();
        handlersOp151 = new ArrayList<>();
        handlersOp26 = new ArrayList<>();
        handlersOp158 = new ArrayList<>();
        handlersOp27 = new ArrayList<>();
        handlersOp264 = new ArrayList<>();
        handlersOp28 = new ArrayList<>();
        handlersOp33 = new ArrayList<>();
        handlersOp30 = new ArrayList<>();
        handlersOp51 = new ArrayList<>();
        handlersOp103 = new ArrayList<>();
        handlersOp55 = new ArrayList<>();
        handlersOp132 = new ArrayList<>();
        handlersOp227 = new ArrayList<>();
        handlersOp145 = new ArrayList<>();
        handlersOp82 = new ArrayList<>();
        handlersOp80 = new ArrayList<>();
        handlersOp81 = new ArrayList<>();
        handlersOp200 = new ArrayList<>();
        handlersOp201 = new ArrayList<>();
        handlersOp202 = new ArrayList<>();
        handlersOp206 = new ArrayList<>();
        handlersOp207 = new ArrayList<>();
        handlersOp268 = new ArrayList<>();
        handlersOp317 = new ArrayList<>();
        handlersOp105 = new ArrayList<>();
    }

    /**
     * Dispatches a packet. Every pre-handler sees the raw packet first; the
     * handlers of its opcode then see a typed object.
     * @param packet The raw packet.
     */
    @Override
    public void dispatch(Packet packet) {
        // Pre-handlers run before the switch, so they see the packet before any typed event
        // exists. They also see packets whose type has no case below. If one throws, the rest of
        // the pre-handlers and all typed handling for that packet are skipped.
        for (PreHandler preHandler : preHandlers) {
            preHandler.dispatch(packet);
        }
        // The switch has no default branch. A type with no case, such as 300, gets the pre-handler
        // pass and nothing else: no event is built and no sink or tracker call happens. Case order
        // here carries no meaning, because the switch jumps straight to the matching value.
        switch (packet.getType()) {
            // Pattern shared by every case: build one event from the packet, then hand that single
            // instance to each handler in registration order. The event is built even when the
            // list is empty, so its constructor always runs for a known opcode.
            case 0: {
                Op0Event event = new Op0Event(packet);
                for (Prefs handler : handlersOp0) {
                    // Every handler in the loop gets the same event object, so any change one
                    // handler makes to it, where its type allows that, is visible to the handlers
                    // after it.
                    handler.handle(event);
                }
                // Without this break, a type-0 packet would fall through into case 49, build a
                // RemoteConfig from the same packet and run the opcode-49 handlers too.
                break;
            }
            case 49: {
                // The event class for an opcode is whatever this line builds; here it is
                // RemoteConfig, not an OpNEvent. The handler list's element type must accept it.
                RemoteConfig event = new RemoteConfig(packet);
                for (WorkoutType handler : handlersOp49) {
                    handler.handle(event);
                }
                break;
            }
            case 162: {
                Op162Event event = new Op162Event(packet);
                for (Codec handler : handlersOp162) {
                    handler.handle(event);
                }
                break;
            }
            case 35: {
                Op35Event event = new Op35Event(packet);
                for (Op35Handler handler : handlersOp35) {
                    handler.handle(event);
                }
                break;
            }
            case 106: {
                ActionSheet event = new ActionSheet(packet);
                for (ChoiceDialog2 handler : handlersOp106) {
                    handler.handle(event);
                }
                break;
            }
            case 1: {
                Op1Event event = new Op1Event(packet);
                for (AppAlertDialog2 handler : handlersOp1) {
                    handler.handle(event);
                }
                break;
            }
            case 37: {
                Op37Event event = new Op37Event(packet);
                for (Op37Handler handler : handlersOp37) {
                    handler.handle(event);
                }
                break;
            }
            case 38: {
                Op38Event event = new Op38Event(packet);
                for (Op38Handler handler : handlersOp38) {
                    handler.handle(event);
                }
                break;
            }
            case 39: {
                // The event and handler types here are EnglishAnnouncer and GermanAnnouncer; the
                // opcode number, 39, is what links this case to handlersOp39.
                EnglishAnnouncer event = new EnglishAnnouncer(packet);
                for (GermanAnnouncer handler : handlersOp39) {
                    handler.handle(event);
                }
                break;
            }
            case 2: {
                Op2Event event = new Op2Event(packet);
                for (Op2Handler handler : handlersOp2) {
                    handler.handle(event);
                }
                break;
            }
            case 3: {
                Op3Event event = new Op3Event(packet);
                for (Op3Handler handler : handlersOp3) {
                    handler.handle(event);
                }
                break;
            }
            case 4: {
                Op4Event event = new Op4Event(packet);
                for (Op4Handler handler : handlersOp4) {
                    handler.handle(event);
                }
                break;
            }
            case 5: {
                SpanType event = new SpanType(packet);
                for (Op5Handler handler : handlersOp5) {
                    handler.handle(event);
                }
                break;
            }
            case 6: {
                Op6Event event = new Op6Event(packet);
                for (Op6Handler handler : handlersOp6) {
                    handler.handle(event);
                }
                break;
            }
            case 127: {
                IntervalGroup event = new IntervalGroup(packet);
                for (Op127Handler handler : handlersOp127) {
                    handler.handle(event);
                }
                break;
            }
            case 159: {
                Op159Event event = new Op159Event(packet);
                for (Op159Handler handler : handlersOp159) {
                    handler.handle(event);
                }
                break;
            }
            case 188: {
                Op188Event event = new Op188Event(packet);
                for (Op188Handler handler : handlersOp188) {
                    handler.handle(event);
                }
                break;
            }
            case 7: {
                EmailScheduler event = new EmailScheduler(packet);
                for (Op7Handler handler : handlersOp7) {
                    handler.handle(event);
                }
                break;
            }
            case 12: {
                ActionSheetBuilder event = new ActionSheetBuilder(packet);
                for (Op12Handler handler : handlersOp12) {
                    handler.handle(event);
                }
                break;
            }
            case 8: {
                Op8Event event = new Op8Event(packet);
                for (Op8Handler handler : handlersOp8) {
                    handler.handle(event);
                }
                break;
            }
            case 53: {
                Op53Event event = new Op53Event(packet);
                for (SortedItemList handler : handlersOp53) {
                    handler.handle(event);
                }
                break;
            }
            case 131: {
                DurationFormat event = new DurationFormat(packet);
                for (Op131Handler handler : handlersOp131) {
                    handler.handle(event);
                }
                break;
            }
            case 9: {
                Op9Event event = new Op9Event(packet);
                for (RectF2 handler : handlersOp9) {
                    handler.handle(event);
                }
                break;
            }
            case 10: {
                Op10Event event = new Op10Event(packet);
                for (Op10Handler handler : handlersOp10) {
                    handler.handle(event);
                }
                break;
            }
            case 258: {
                Op258Event event = new Op258Event(packet);
                for (Op258Handler handler : handlersOp258) {
                    handler.handle(event);
                }
                break;
            }
            case 262: {
                ActivityZoneSet event = new ActivityZoneSet(packet);
                for (LocalizedName handler : handlersOp262) {
                    handler.handle(event);
                }
                break;
            }
            case 259: {
                FieldType event = new FieldType(packet);
                for (SensorType handler : handlersOp259) {
                    handler.handle(event);
                }
                break;
            }
            case 15: {
                Op15Event event = new Op15Event(packet);
                for (Log2 handler : handlersOp15) {
                    handler.handle(event);
                }
                break;
            }
            // Opcode 34 is one of the six cases that feed the sink as well as the typed handlers.
            // Its handlers can be registered through addOp34Handler.
            case 34: {
                Op34Event event = new Op34Event(packet);
                for (Op34Handler handler : handlersOp34) {
                    handler.handle(event);
                }
                // Recorded after the loop, so the sink gets the event only after every Op34Handler
                // has returned normally. It gets it even when no handler is registered.
                sink.record(event);
                break;
            }
            case 18: {
                Op18Event event = new Op18Event(packet);
                for (Op18Handler handler : handlersOp18) {
                    handler.handle(event);
                }
                // Same order as in case 34: the handlers first, then one record of the same
                // Op18Event instance into the sink.
                sink.record(event);
                break;
            }
            case 19: {
                Op19Event event = new Op19Event(packet);
                for (Op19Handler handler : handlersOp19) {
                    handler.handle(event);
                }
                // Recorded once per opcode-19 packet, after any handlers, whatever any of them did
                // to the event.
                sink.record(event);
                break;
            }
            case 101: {
                Op101Event event = new Op101Event(packet);
                for (Op101Handler handler : handlersOp101) {
                    handler.handle(event);
                }
                // Opcode 101 reaches the sink like 18, 19, 21, 34 and 142. No shown add method
                // fills handlersOp101, so from this file the sink record is the visible effect.
                sink.record(event);
                break;
            }
            // Worked trace for a type-20 packet with two handlers A then B added through
            // addOp20Handler: the pre-handlers run, one Op20Event is built, A.handle and then
            // B.handle receive it, and then tracker.update gets that same event. If A throws,
            // neither B nor the tracker sees it.
            case 20: {
                Op20Event event = new Op20Event(packet);
                for (Op20Handler handler : handlersOp20) {
                    handler.handle(event);
                }
                // The only opcode routed to the tracker rather than the sink, so tracker state
                // changes only on type-20 packets.
                tracker.update(event);
                break;
            }
            case 21: {
                Op21Event event = new Op21Event(packet);
                for (Op21Handler handler : handlersOp21) {
                    handler.handle(event);
                }
                // Opcode 21 feeds the sink after its handlers, in the same order as the other sink
                // cases.
                sink.record(event);
                break;
            }
            case 23: {
                Palette event = new Palette(packet);
                for (SwatchColor handler : handlersOp23) {
                    handler.handle(event);
                }
                break;
            }
            case 72: {
                Op72Event event = new Op72Event(packet);
                for (Op72Handler handler : handlersOp72) {
                    handler.handle(event);
                }
                break;
            }
            case 78: {
                ActivityContext event = new ActivityContext(packet);
                for (Op78Handler handler : handlersOp78) {
                    handler.handle(event);
                }
                break;
            }
            case 128: {
                FlagStore event = new FlagStore(packet);
                for (Op128Handler handler : handlersOp128) {
                    handler.handle(event);
                }
                break;
            }
            case 129: {
                AnnouncementFrequency event = new AnnouncementFrequency(packet);
                for (DistanceUnit handler : handlersOp129) {
                    handler.handle(event);
                }
                break;
            }
            case 160: {
                Op160Event event = new Op160Event(packet);
                for (Op160Handler handler : handlersOp160) {
                    handler.handle(event);
                }
                break;
            }
            case 161: {
                ViewPagerView event = new ViewPagerView(packet);
                for (Op161Handler handler : handlersOp161) {
                    handler.handle(event);
                }
                break;
            }
            case 164: {
                Op164Event event = new Op164Event(packet);
                for (Op164Handler handler : handlersOp164) {
                    handler.handle(event);
                }
                break;
            }
            case 165: {
                Activity2 event = new Activity2(packet);
                for (MessageDialog handler : handlersOp165) {
                    handler.handle(event);
                }
                break;
            }
            case 208: {
                Op208Event event = new Op208Event(packet);
                for (Op208Handler handler : handlersOp208) {
                    handler.handle(event);
                }
                break;
            }
            case 209: {
                CoordinateUtils event = new CoordinateUtils(packet);
                for (Op209Handler handler : handlersOp209) {
                    handler.handle(event);
                }
                break;
            }
            case 167: {
                Op167Event event = new Op167Event(packet);
                for (Op167Handler handler : handlersOp167) {
                    handler.handle(event);
                }
                break;
            }
            case 210: {
                Op210Event event = new Op210Event(packet);
                for (Op210Handler handler : handlersOp210) {
                    handler.handle(event);
                }
                break;
            }
            case 169: {
                Op169Event event = new Op169Event(packet);
                for (SensorRegistry handler : handlersOp169) {
                    handler.handle(event);
                }
                break;
            }
            case 174: {
                BikeStore event = new BikeStore(packet);
                for (WheelSize handler : handlersOp174) {
                    handler.handle(event);
                }
                break;
            }
            case 177: {
                Op177Event event = new Op177Event(packet);
                for (Op177Handler handler : handlersOp177) {
                    handler.handle(event);
                }
                break;
            }
            case 178: {
                GattCharacteristic event = new GattCharacteristic(packet);
                for (SafeFrameLayout handler : handlersOp178) {
                    handler.handle(event);
                }
                break;
            }
            case 184: {
                Op184Event event = new Op184Event(packet);
                for (Op184Handler handler : handlersOp184) {
                    handler.handle(event);
                }
                break;
            }
            case 185: {
                DeviceCheck event = new DeviceCheck(packet);
                for (Op185Handler handler : handlersOp185) {
                    handler.handle(event);
                }
                break;
            }
            case 186: {
                Op186Event event = new Op186Event(packet);
                for (Op186Handler handler : handlersOp186) {
                    handler.handle(event);
                }
                break;
            }
            case 187: {
                Op187Event event = new Op187Event(packet);
                for (Op187Handler handler : handlersOp187) {
                    handler.handle(event);
                }
                break;
            }
            case 225: {
                Op225Event event = new Op225Event(packet);
                for (Op225Handler handler : handlersOp225) {
                    handler.handle(event);
                }
                break;
            }
            case 285: {
                Op285Event event = new Op285Event(packet);
                for (Op285Handler handler : handlersOp285) {
                    handler.handle(event);
                }
                break;
            }
            case 31: {
                Op31Event event = new Op31Event(packet);
                for (IntervalNameKey handler : handlersOp31) {
                    handler.handle(event);
                }
                break;
            }
            case 32: {
                IntervalMeasure event = new IntervalMeasure(packet);
                for (Op32Handler handler : handlersOp32) {
                    handler.handle(event);
                }
                break;
            }
            case 148: {
                Op148Event event = new Op148Event(packet);
                for (Op148Handler handler : handlersOp148) {
                    handler.handle(event);
                }
                break;
            }
            case 149: {
                Op149Event event = new Op149Event(packet);
                for (Op149Handler handler : handlersOp149) {
                    handler.handle(event);
                }
                break;
            }
            case 150: {
                Op150Event event = new Op150Event(packet);
                for (ZoneLabel handler : handlersOp150) {
                    handler.handle(event);
                }
                break;
            }
            // Opcode 142 also feeds the sink, though its case sits among unrelated ones; the sink
            // set is spread through the switch and does not follow case position.
            case 142: {
                Op142Event event = new Op142Event(packet);
                for (Op142Handler handler : handlersOp142) {
                    handler.handle(event);
                }
                // As in the other sink cases, this runs after the handler loop and records the one
                // event instance those handlers received.
                sink.record(event);
                break;
            }
            case 151: {
                Op151Event event = new Op151Event(packet);
                for (Op151Handler handler : handlersOp151) {
                    handler.handle(event);
                }
                break;
            }
            case 26: {
                InputKind event = new InputKind(packet);
                for (Op26Handler handler : handlersOp26) {
                    handler.handle(event);
                }
                break;
            }
            case 158: {
                Op158Event event = new Op158Event(packet);
                for (ElevationLookup handler : handlersOp158) {
                    handler.handle(event);
                }
                break;
            }
            case 27: {
                AppSettings event = new AppSettings(packet);
                for (Op27Handler handler : handlersOp27) {
                    handler.handle(event);
                }
                break;
            }
            case 264: {
                Op264Event event = new Op264Event(packet);
                for (Op264Handler handler : handlersOp264) {
                    handler.handle(event);
                }
                break;
            }
            case 28: {
                Op28Event event = new Op28Event(packet);
                for (HeartRateAlertPrefs handler : handlersOp28) {
                    handler.handle(event);
                }
                break;
            }
            case 33: {
                Op33Event event = new Op33Event(packet);
                for (Op33Handler handler : handlersOp33) {
                    handler.handle(event);
                }
                break;
            }
            case 30: {
                TextInputDialog event = new TextInputDialog(packet);
                for (Op30Handler handler : handlersOp30) {
                    handler.handle(event);
                }
                break;
            }
            case 51: {
                DeviceHelper event = new DeviceHelper(packet);
                for (Op51Handler handler : handlersOp51) {
                    handler.handle(event);
                }
                break;
            }
            case 103: {
                Op103Event event = new Op103Event(packet);
                for (Op103Handler handler : handlersOp103) {
                    handler.handle(event);
                }
                break;
            }
            case 55: {
                Op55Event event = new Op55Event(packet);
                for (Op55Handler handler : handlersOp55) {
                    handler.handle(event);
                }
                break;
            }
            case 132: {
                SpeechBuilder event = new SpeechBuilder(packet);
                for (SpeechToken handler : handlersOp132) {
                    handler.handle(event);
                }
                break;
            }
            case 227: {
                TableModel event = new TableModel(packet);
                for (FormFactor handler : handlersOp227) {
                    handler.handle(event);
                }
                break;
            }
            case 145: {
                Op145Event event = new Op145Event(packet);
                for (Op145Handler handler : handlersOp145) {
                    handler.handle(event);
                }
                break;
            }
            case 82: {
                Op82Event event = new Op82Event(packet);
                for (FontSpec handler : handlersOp82) {
                    handler.handle(event);
                }
                break;
            }
            case 80: {
                Op80Event event = new Op80Event(packet);
                for (Op80Handler handler : handlersOp80) {
                    handler.handle(event);
                }
                break;
            }
            case 81: {
                Op81Event event = new Op81Event(packet);
                for (Op81Handler handler : handlersOp81) {
                    handler.handle(event);
                }
                break;
            }
            case 200: {
                Op200Event event = new Op200Event(packet);
                for (Op200Handler handler : handlersOp200) {
                    handler.handle(event);
                }
                break;
            }
            case 201: {
                Op201Event event = new Op201Event(packet);
                for (Op201Handler handler : handlersOp201) {
                    handler.handle(event);
                }
                break;
            }
            case 202: {
                Op202Event event = new Op202Event(packet);
                for (Op202Handler handler : handlersOp202) {
                    handler.handle(event);
                }
                break;
            }
            case 206: {
                AnnouncementSettings event = new AnnouncementSettings(packet);
                for (Op206Handler handler : handlersOp206) {
                    handler.handle(event);
                }
                break;
            }
            case 207: {
                ActivityNotesKey event = new ActivityNotesKey(packet);
                for (ActivityTypeInfo handler : handlersOp207) {
                    handler.handle(event);
                }
                break;
            }
            case 268: {
                Op268Event event = new Op268Event(packet);
                for (Op268Handler handler : handlersOp268) {
                    handler.handle(event);
                }
                break;
            }
            case 317: {
                Name event = new Name(packet);
                for (Op317Handler handler : handlersOp317) {
                    handler.handle(event);
                }
                break;
            }
            // The last case ends with break like the rest. A case added after it without a break
            // would simply fall off the end of the switch, but one added between existing cases
            // would fall through into the next.
            case 105: {
                Op105Event event = new Op105Event(packet);
                for (Op105Handler handler : handlersOp105) {
                    handler.handle(event);
                }
                break;
            }
        }
    }

    /**
     * Forwards {@code writeAll} to every registered write handler, in order.
     *
     * @param writer The packet writer where packet bytes are written
     */
    @Override
    public void writeAll(PacketWriter writer) {
        // Each write handler gets the same writer in list order, so their output lands in the
        // writer in that order. An exception from one stops the ones after it, and an empty list
        // writes nothing.
        for (WriteHandler handler : writeHandlers) {
            handler.writeAll(writer);
        }
    }

    /**
     * Appends to the end of the list, so handlers are called in the order they were added. The
     * list does not reject duplicates: adding the same handler twice makes it run twice per
     * opcode-34 packet. A null is stored as given and makes dispatch throw NullPointerException
     * when opcode 34 next arrives. Adding from inside a running Op34Handler makes the ongoing loop
     * throw ConcurrentModificationException.
     */
    public void addOp34Handler(Op34Handler handler)
    {
        handlersOp34.add(handler);
    }

    /**
     * Same append rules as addOp34Handler, for opcode 21. Every handler added here runs before the
     * sink records the Op21Event.
     */
    public void addOp21Handler(Op21Handler handler)
    {
        handlersOp21.add(handler);
    }

    /**
     * Appends to the opcode-19 list. Registration order is call order during dispatch, and a
     * repeated registration means a repeated call.
     */
    public void addOp19Handler(Op19Handler handler)
    {
        handlersOp19.add(handler);
    }

    /**
     * Handlers added here run before tracker.update on each opcode-20 packet, in the order they
     * were added. Duplicates are kept and each copy is called.
     */
    public void addOp20Handler(Op20Handler handler)
    {
        handlersOp20.add(handler);
    }

    /**
     * Appends to the opcode-18 list under the same rules; the sink still records each Op18Event
     * after these handlers, whether or not any are registered.
     */
    public void addOp18Handler(Op18Handler handler)
    {
        handlersOp18.add(handler);
    }
}
