/*
 * Holds fixed reference tables for recording and rectifying mine safety hazards: first-level
 * categories, hazard natures, accident types, check sources, rectification deadlines, 40
 * second-level hazard entries and the check items linked to them by parent code. During class
 * initialisation the hazards array is built first, then the static block assigns each entry its
 * risk level. Lookups by name or code feed small accessors that return an empty string for unknown
 * input. Risk strings resolve to an index from 0 to 3 that drives the colour helpers. Legacy
 * category names are routed through migrate, and req builds rectification text either from a check
 * item or from category keywords.
 */
package com.mitador.minesafe;

/**
 * 编码层：统一标准编号口径
 *   一级（9类）：
 *     [CK]采掘与顶板管理 [BP]爆破与火工品 [TF]通风防尘与防中毒窒息
 *     [TS]提升运输 [JD]机电与供配电 [FP]防排水 [DB]地表、边坡与建构筑物
 *     [XF]消防与应急设施 [GL]安全管理与应急管理
 *   二级（40类）：code 由一级缩写 + 三位序号（如 TF-003 / DB-001）
 */
class Types {
    // ====== 风险等级 ======
    static final String       RISK_TOP      = "重大风险";
    /**
     * Fallback level returned by riskOf for unknown hazards; it is the same string as RISK[2],
     * which is the index riskIdx falls back to.
     */
    static final String       RISK_DEF      = "一般风险";
    /**
     * Order matters: the position of each level is the index riskIdx returns, and RISK_C and the
     * riskInk/riskText branches are all keyed to that same index, so reordering here changes every
     * colour lookup.
     */
    static final String[]     RISK          = { "重大风险","较大风险",RISK_DEF,"低风险" };
    /**
     * Parallel to RISK; each value is packed as 0xAARRGGBB, which is how riskTint unpacks it with
     * shifts of 16, 8 and 0.
     */
    static final int[]        RISK_C        = { 0xFFFF0000,0xFFFFC000,0xFFFFFF00,0xFF4874CB };

    // ====== 一级分类编号 ======
    static final String[] categoryCodes = {"CK","BP","TF","TS","JD","FP","DB","XF","GL"};

    // 一级分类名称
    private static final String categoryCk = "采掘与顶板管理";
    private static final String categoryBp = "爆破与火工品";
    private static final String categoryTf = "通风防尘与防中毒窒息";
    private static final String categoryTs = "提升运输";
    private static final String categoryJd = "机电与供配电";
    private static final String categoryFp = "防排水";
    private static final String categoryDb = "地表、边坡与建构筑物";
    private static final String categoryXf = "消防与应急设施";
    private static final String categoryGl = "安全管理与应急管理";
    /** 一级分类（9类） */
    static final String[] categories = {
            categoryCk, categoryBp, categoryTf, categoryTs,
            categoryJd, categoryFp, categoryDb, categoryXf,
            categoryGl,
    };
    static final String[] categoryDescs = {
            "掘进、凿岩、支护、采空区、废弃巷道；顶板与地压类隐患",
            "井下爆破、爆破器材发放点、地面爆破器材库",
            "主通风、局部通风、风门风桥、主通风机、防尘",
            "提升机、井口信号、井筒装备、铲装、运矿、运人、天井口、地磅、卸矿口",
            "供配电、电气检修、设备维修、压风机、变配电所、发电机房、监控机房",
            "排水泵、水仓泵房、清仓、污水处理、地表防排水",
            "排土场、渣台、边坡、地表建构筑物",
            "消防水池、硐室消防、应急物资库、仓库",
            "制度、责任制、培训、证照、投入、外包、图纸、应急预案",
    };

    // ====== 隐患性质分类 ======
    static final String[] natureNames = { "行为类", "设备设施类", "环境类", "管理类" };
    static final String[] natureDescs = {
            "人的不安全行为：违章指挥、违章作业、违反劳动纪律、操作不当、无证上岗",
            "物的不安全状态：设备设施、安全保护装置缺失/失效/超限（不含环境条件）",
            "作业环境不良：顶板、通风、水害、照明、通道、温度、粉尘等现场条件",
            "管理缺陷：制度规程、责任落实、教育培训、安全投入、应急、外包、图纸资料",
    };

    // ====== 事故类型（17类）======
    static final String[] accidentTypes = {
            "冒顶片帮", "坍塌", "放炮", "中毒和窒息", "透水", "火灾",
            "车辆伤害", "机械伤害", "触电", "高处坠落", "物体打击",
            "起重伤害", "淹溺", "灼烫", "容器爆炸", "其他爆炸", "其他伤害"
    };

    // ====== 检查来源 ======
    static final String[] SRC = { "班前（岗位）排查","班组交接检查","专业（专项）检查","综合（月度）检查",
        "季节性检查","上级公司检查","政府监管检查","监测监控系统报警","设备故障报修","员工举报","事故及未遂事件倒查" };

    // ====== 整改类型与时限天数 ======
    static final String[] TTL  = { "立即整改","限期3日","限期7日","限期15日","限期30日","停产（停面）整改" };
    /**
     * Parallel to TTL; entry i gives the day count for deadline type i, so both arrays must keep
     * the same length (6) and order.
     */
    static final int[]    TTL_DAYS = { 1,3,7,15,30,0 };

    // =================================================================
    // 二级风险清单：每条含编号、一级分类、名称、性质、责任部门、检查频次、是否重大、
    // 可能事故类型、序号与共性问题要点；风险等级由下方 rk(...) 设定。
    // 对应的检查项见 ITEMS。
    // =================================================================
    static class HazardEntry {
        /**
         * risk and riskAfter keep these defaults only until the static block calls rk for the
         * code. major is set independently of risk: TS-004 is constructed with major true but is
         * assigned "低风险". acc and desc are plain display strings, and seq is the entry's ordinal
         * in the list.
         */
        String code,category,name,nature,dept,freq,acc,desc,risk="一般风险",riskAfter="低风险"; boolean major; int seq;
        HazardEntry(String c,String cat,String n,String na,String dp,String fr,boolean mj,String ac,int s,String d){
            code=c;category=cat;name=n;nature=na;dept=dp;freq=fr;major=mj;acc=ac;seq=s;desc=d;
        }
    }
    /**
     * Array order is the search order for findByName and findByCode, so the first entry whose name
     * or code matches wins. It is also the order of results from subs.
     */
    static final HazardEntry[] hazards={
        new HazardEntry("CK-001",categoryCk,"井下掘进、采矿凿岩","行为类","采掘队/生技科","每班",true,
            "冒顶片帮、放炮、中毒和窒息、物体打击",1,
            "①掘进面作业前未通风或通风不足15min；②未敲帮问顶，顶板浮石未排除即作业；③单人排险无监护"),
        new HazardEntry("BP-001",categoryBp,"井下爆破","行为类","安环科/采掘队","每次爆破",true,
            "放炮、物体打击、冒顶片帮、其他伤害",2,
            "①残盲炮未处理即续钻；②警戒距离不足（直巷<200m、弯巷<150m）；③炸药与导爆管同车运输"),
        new HazardEntry("TS-001",categoryTs,"井下铲装","行为类","机运科","每班",false,
            "车辆伤害、机械伤害、物体打击、中毒和窒息",3,
            "①铲运机启动前未清场确认；②斜坡道停车未加车档；③铲斗载人"),
        new HazardEntry("TS-002",categoryTs,"井下运矿","行为类","机运科","每班",false,
            "车辆伤害、物体打击、中毒和窒息",4,
            "①矿车超装溢矿；②过交叉口未鸣笛减速；③制动/大灯故障仍运行"),
        new HazardEntry("CK-002",categoryCk,"井下支护","行为类","生技科/采掘队","每班",true,
            "冒顶片帮、物体打击、其他伤害",5,
            "①支护滞后于掘进形成空顶作业；②锚杆锚索间排距、预紧力不符合设计；③未用撬毛台车、人工排险无监护"),
        new HazardEntry("TF-001",categoryTf,"地面主通风","行为类","安环科","每日",true,
            "触电、中毒和窒息、火灾",6,
            "①风机接地/绝缘不良；②未按顺序启停风机；③防护罩、护栏缺失"),
        new HazardEntry("TF-002",categoryTf,"井下局部通风","行为类","安环科","每班",true,
            "中毒和窒息、触电、机械伤害",7,
            "①风筒距工作面超距（压入式>10m、抽出式>5m）；②风筒破损漏风未处理；③局扇随意停开"),
        new HazardEntry("JD-001",categoryJd,"井上、下供配电","行为类","机运科","每日",true,
            "触电、火灾、其他爆炸、灼烫",8,
            "①停送电未办工作票、未执行“谁停电谁送电”；②单人操作无监护；③绝缘用具超期未试验"),
        new HazardEntry("TS-003",categoryTs,"提升机操作","行为类","机运科","每班",true,
            "机械伤害、其他伤害",9,
            "①过卷/松绳保护失效仍运行；②液压压力低于8MPa未停机；③信号不清即开车"),
        new HazardEntry("TS-004",categoryTs,"井口信号","行为类","机运科","每班",true,
            "高处坠落、其他伤害",10,
            "①信号显示异常未停提；②急停试验未每班一次；③闭锁装置失效"),
        new HazardEntry("TS-005",categoryTs,"井筒装备及检修","行为类","机运科","每日",true,
            "机械伤害、高处坠落、物体打击",11,
            "①钢丝绳断丝/直径缩减超限未更换；②检修未系安全带或未高挂低用；③井筒动火未清易燃物、无监护"),
        new HazardEntry("JD-002",categoryJd,"井上、下电气系统及检修","行为类","机运科","每月",true,
            "触电、火灾、机械伤害、高处坠落",12,
            "①设备失爆、漏电保护失效；②未定期除尘、打压试验超期；③检修未验电、未挂接地"),
        new HazardEntry("FP-001",categoryFp,"井下排水操作","行为类","机运科","每班",true,
            "触电、淹溺、物体打击",13,
            "①备用泵不能正常启动；②真空表/压力表异常仍运行；③水泵房防水门缺失或关闭不严"),
        new HazardEntry("FP-002",categoryFp,"井下清仓操作","行为类","生技科/地测科","作业前",false,
            "淹溺、物体打击",14,
            "①清仓未设安全绳、站位不当；②未排险即进入水仓；③单人作业无监护"),
        new HazardEntry("JD-003",categoryJd,"井上、下电修作业","行为类","机运科","作业前",true,
            "触电、火灾、高处坠落、灼烫、物体打击",15,
            "①使用无绝缘柄工具、通心螺丝刀；②停电未验电、未挂“禁止合闸”牌；③登杆无人扶梯、梯角不符"),
        new HazardEntry("FP-003",categoryFp,"地面污水处理作业","行为类","综管科/安环科","每周",false,
            "物体打击、机械伤害",16,
            "①学徒独立作业无监护；②有限空间作业未审批、未检测"),
        new HazardEntry("JD-004",categoryJd,"井上、下设备维修作业","行为类","机运科","作业前",false,
            "起重伤害、物体打击、机械伤害、高处坠落",17,
            "①吊装/高处作业未办许可证；②千斤顶未垫实、支撑不牢；③起重作业无专人指挥"),
        new HazardEntry("BP-002",categoryBp,"爆破器材发放点","环境类","安环科","每班",true,
            "放炮、火灾",18,
            "①炸药与雷管混存、未双人双锁；②超量存放（>4t）；③发放无记录、帐卡物不符"),
        new HazardEntry("JD-005",categoryJd,"无轨设备维修硐室","环境类","机运科","每日",false,
            "火灾、触电、其他爆炸、机械伤害",19,
            "①维修时未熄火、未使用掩车木；②油污杂物未清理；③灭火器缺失或失效"),
        new HazardEntry("TS-006",categoryTs,"+365车场卸矿口","环境类","机运科","每班",true,
            "车辆伤害、物体打击",20,
            "①提升时人员未进躲避硐；②矿车未卡稳存在自溜；③钢丝绳、连接件磨损超限"),
        new HazardEntry("CK-003",categoryCk,"井下采空区、废弃巷道","环境类","地测科","每周",true,
            "冒顶片帮、中毒和窒息",21,
            "①采空区未密闭或私开密闭；②未按设计留设保安矿柱；③未定期测气、无报表"),
        new HazardEntry("FP-004",categoryFp,"+200水仓、水泵房","环境类","机运科","每周",true,
            "火灾、淹溺、触电、机械伤害",22,
            "①防水门关闭不严、未做季度关闭试验；②安全通道堵塞、杂物堆积；③电机接地不良"),
        new HazardEntry("TF-003",categoryTf,"井下风门管理","设备设施类","安环科","每日",true,
            "物体打击、车辆伤害、机械伤害",23,
            "①风门墙体开裂未重垒；②风门未闭锁、开启角度不足未固定；③风门破损未及时更换"),
        new HazardEntry("XF-001",categoryXf,"+280交接班硐室","环境类","安环科","每周",true,
            "坍塌、火灾、中毒和窒息",24,
            "①硐室安全出口不足2个或不通畅；②灭火器缺失/失效；③未配气体检测仪"),
        new HazardEntry("TS-007",categoryTs,"天井口","环境类","安环科","每班",false,
            "物体打击、高处坠落",25,
            "①格栅缺失或锈蚀严重；②喷雾降尘喷头缺失仍作业；③井口无警示标志"),
        new HazardEntry("TF-004",categoryTf,"主通风机","设备设施类","机运科","每月",true,
            "火灾、中毒和窒息",26,
            "①备用风机不能自动切换、未按月交替运行；②停运报警失效；③未按规定开展反风演习"),
        new HazardEntry("TS-008",categoryTs,"地面绞车房（竖井、斜井）","环境类","机运科","每周",false,
            "机械伤害、触电、火灾",27,
            "①无关人员可进入、无门禁；②强雷电天气仍操作；③防雷接地缺失"),
        new HazardEntry("JD-006",categoryJd,"地面变配电所","环境类","机运科","每周",true,
            "触电、火灾",28,
            "①挡鼠板/防护网缺失、孔洞未封堵；②避雷器超期未检测；③可燃物堆积"),
        new HazardEntry("JD-007",categoryJd,"地面户外变压器、箱式变压器","设备设施类","机运科","每月",false,
            "触电、火灾、其他爆炸",29,
            "①围栏/警示标识缺失；②油位油质异常、渗漏；③接地电阻超限"),
        new HazardEntry("JD-008",categoryJd,"地面压风机及管道","设备设施类","机运科","每周",true,
            "容器爆炸、火灾",30,
            "①安全阀/压力表超期未校验；②储气罐积水未按2h排放；③冷却水中断仍运行"),
        new HazardEntry("XF-002",categoryXf,"+485地面消防水池","环境类","安环科","每月",false,
            "淹溺、高处坠落",31,
            "①观察口无格栅；②周边无护栏；③照明不足"),
        new HazardEntry("JD-009",categoryJd,"地面备用电源发电机房","环境类","机运科","每周",true,
            "触电、火灾、其他爆炸",32,
            "①机房通风不良、油料混存；②电缆破损、外壳未接地；③机房内吸烟或动火"),
        new HazardEntry("BP-003",categoryBp,"地面爆破器材库","环境类","安环科","每日",true,
            "火灾、放炮",33,
            "①库内明火/吸烟、防雷设施失效；②炸药雷管未分库、帐卡物不符；③人防技防犬防缺失"),
        new HazardEntry("DB-001",categoryDb,"排土场、矿台、渣台","环境类","综管科","每周",true,
            "坍塌、泥石流",34,
            "①未设挡矸坝或坝体损坏；②台阶高度、坡角超设计；③强降雨期间人员靠近边坡"),
        new HazardEntry("DB-002",categoryDb,"建筑物（办公楼、宿舍楼等）","环境类","综管科","每月",false,
            "坍塌、火灾",35,
            "①墙体开裂、边坡位移未处理；②消防通道堵塞；③线路老化、私拉乱接"),
        new HazardEntry("JD-010",categoryJd,"地面监控机房","环境类","机运科","每周",true,
            "触电、火灾、物体打击",36,
            "①挡鼠板/封堵缺失；②灭火器缺失；③监控（人员定位、气体监测）故障未报修"),
        new HazardEntry("XF-003",categoryXf,"地面应急物资库、备件仓库","环境类","安环科/综管科","每月",false,
            "火灾、物体打击",37,
            "①灭火器缺失；②可燃物堆积；③应急物资台账与实物不符或超期"),
        new HazardEntry("TS-009",categoryTs,"地面磅房","环境类","安环科/综管科","每周",false,
            "车辆伤害、物体打击",38,
            "①限速（≤5km/h）标志缺失；②过磅时人员进入地磅区；③灭火器缺失"),
        new HazardEntry("TS-010",categoryTs,"井下运人","行为类","机运科","每班",true,
            "车辆伤害、火灾、触电、物体打击",39,
            "①人车混行（行车又行人）；②超员超速；③车辆灭火器、安全带缺失"),
        new HazardEntry("GL-001",categoryGl,"安全管理","管理类","安环科","每月",true,
            "其他伤害、火灾、坍塌",40,
            "①关键岗位人员无证或证件过期；②未开展三级教育即上岗；③演练计划未落实、无评估记录"),
    };
    static {
        // This block runs after the hazards initializer because it comes later in the source, so
        // findByCode can already see every entry. Each of the 40 codes above has exactly one call
        // here, in the same order.
        rk("CK-001","重大风险","一般风险");
        rk("BP-001","重大风险","一般风险");
        rk("TS-001","较大风险","一般风险");
        rk("TS-002","较大风险","一般风险");
        rk("CK-002","较大风险","一般风险");
        rk("TF-001","一般风险","低风险");
        rk("TF-002","较大风险","一般风险");
        rk("JD-001","较大风险","一般风险");
        rk("TS-003","一般风险","低风险");
        rk("TS-004","低风险","低风险");
        rk("TS-005","较大风险","一般风险");
        rk("JD-002","较大风险","一般风险");
        rk("FP-001","较大风险","一般风险");
        rk("FP-002","一般风险","低风险");
        rk("JD-003","较大风险","一般风险");
        rk("FP-003","低风险","低风险");
        rk("JD-004","较大风险","一般风险");
        rk("BP-002","较大风险","一般风险");
        rk("JD-005","较大风险","一般风险");
        rk("TS-006","较大风险","一般风险");
        rk("CK-003","较大风险","低风险");
        rk("FP-004","较大风险","一般风险");
        rk("TF-003","一般风险","低风险");
        rk("XF-001","一般风险","低风险");
        rk("TS-007","较大风险","一般风险");
        rk("TF-004","一般风险","低风险");
        rk("TS-008","一般风险","低风险");
        rk("JD-006","较大风险","一般风险");
        rk("JD-007","较大风险","一般风险");
        rk("JD-008","一般风险","低风险");
        rk("XF-002","低风险","低风险");
        rk("JD-009","较大风险","低风险");
        rk("BP-003","较大风险","一般风险");
        rk("DB-001","一般风险","低风险");
        rk("DB-002","低风险","低风险");
        rk("JD-010","一般风险","低风险");
        rk("XF-003","低风险","低风险");
        rk("TS-009","低风险","低风险");
        rk("TS-010","较大风险","一般风险");
        rk("GL-001","较大风险","一般风险");
    }
    /**
     * Returns the position in categories, or -1 for null or unrecognised input. Example: "顶板与采场"
     * fails the first loop, migrate turns it into categories[0], and the second loop returns 0.
     */
    static int idx(String c){
        // 先按当前一级分类名匹配，未命中时经 migrate(...) 迁移旧名称后再匹配
        if(c==null)return -1;
        // Input is trimmed before comparing, so padded names still match; the category strings
        // themselves contain no outer spaces.
        String n=c.trim();
        for(int k=0;k<categories.length;k++) if(categories[k].equals(n)) return k;
        // migrate returns the trimmed text unchanged when it knows no mapping, so for unknown
        // names the second loop repeats the first one and falls through to -1.
        String m=migrate(n);
        for(int j=0;j<categories.length;j++) if(categories[j].equals(m)) return j;
        return -1;
    }
    /**
     * Returns every hazard under a category, with legacy names accepted through idx. The result is
     * an empty array, never null, when the category is unknown.
     */
    static HazardEntry[] subs(String cat){
        int ci=idx(cat);
        if(ci<0)return new HazardEntry[0];
        // Two passes are used: the first counts matches to size the array exactly, and the second
        // fills it in hazards order. The comparison works because each entry's category field
        // holds one of the same constant strings that make up categories.
        int c=0; for(HazardEntry h:hazards)if(h.category.equals(categories[ci]))c++;
        HazardEntry[] r=new HazardEntry[c]; c=0;
        for(HazardEntry h:hazards)if(h.category.equals(categories[ci]))r[c++]=h;
        return r;
    }
    // 按名称或编号查找
    static HazardEntry findByName(String n){
        // A null name yields null rather than throwing, and every accessor below relies on this to
        // return its default.
        if(n==null)return null;
        String v=n.trim();
        // Matches either the exact display name or the code, ignoring case for the code. So
        // "ck-001" and "井下掘进、采矿凿岩" both find the first entry.
        for(HazardEntry h:hazards) if(h.name.equals(v)||h.code.equalsIgnoreCase(v)) return h;
        return null;
    }
    /**
     * Matches only by code, case-insensitively and after trimming, and returns null when nothing
     * matches; rk depends on this to locate entries.
     */
    static HazardEntry findByCode(String c){
        if(c==null)return null;
        for(HazardEntry h:hazards) if(h.code.equalsIgnoreCase(c.trim())) return h;
        return null;
    }
    /**
     * Unknown or null names give false, because only a found entry can report major.
     */
    static boolean major(String hazardName){HazardEntry h=findByName(hazardName);return h!=null&&h.major;}
    /**
     * Unlike the accessors further down, an unknown name here yields RISK_DEF rather than an empty
     * string, so callers always receive a displayable level.
     */
    static String  riskOf(String hazardName){HazardEntry h=findByName(hazardName);return h==null?RISK_DEF:h.risk;}

    /**
     * Maps a level string to 0..3. Null, unknown text and the legacy "一般隐患" all give 2, and the
     * legacy "重大隐患" gives 0. Example: " 较大风险 " is trimmed and matches RISK[1], giving 1.
     */
    static int riskIdx(String s){
        if(s==null)return 2;
        s=s.trim();
        for(int i=0;i<RISK.length;i++) if(RISK[i].equals(s)) return i;
        if(s.equals("重大隐患"))return 0;
        if(s.equals("一般隐患"))return 2;
        return 2;
    }
    /**
     * Never goes out of bounds, because riskIdx only returns 0..3, which matches the length of
     * RISK_C.
     */
    static int riskColor(String risk){return RISK_C[riskIdx(risk)];}
    /**
     * Blends the level's colour toward 255 per channel: a=1 keeps the colour, a=0 gives 255 on
     * every channel, and alpha is forced to 0xff. Example with RISK_C[3] and a=0.5: red 0x48=72
     * becomes round(255-183*0.5)=164, green 116 becomes 186, and blue 203 becomes 229.
     */
    static int riskTint(String risk,float a){
        int c=riskColor(risk);
        int r=Math.round(255f-(255-((c>>16)&0xff))*a), g=Math.round(255f-(255-((c>>8)&0xff))*a), b=Math.round(255f-(255-(c&0xff))*a);
        return 0xff000000|(r<<16)|(g<<8)|b;
    }
    /**
     * Returns one fixed ink value per level index; unknown strings share index 2's value through
     * riskIdx.
     */
    static int riskInk(String risk){
        int k=riskIdx(risk);
        if(k==0)return 0xFF8E1B14; if(k==1)return 0xFF8A5A00; if(k==2)return 0xFF6F6000; return 0xFF20477F;
    }
    /**
     * The text colour is chosen by the same level index as the fill, so indexes 0 and 3 get one
     * value and indexes 1 and 2 (including unknown input) get the other.
     */
    static int riskText(String risk){
        int k=riskIdx(risk);
        if(k==0||k==3)return 0xFFFFFFFF;
        return 0xFF1B1B1B;
    }
    /** 整改后等级：重大/较大风险（及重大隐患）→一般风险，其余→低风险 */
    static String  riskAfterRule(String cur){
        // Null input gives RISK[3] ("低风险").
        if(cur==null)return RISK[3];
        cur=cur.trim();
        // Only the two upper levels and the legacy "重大隐患" step down to "一般风险". Anything else,
        // including "一般风险" itself and unrecognised text, becomes "低风险".
        if(cur.equals(RISK[0])||cur.equals(RISK[1])||cur.equals("重大隐患"))return RISK[2];
        return RISK[3];
    }
    // 设定二级风险的初始等级；整改后等级统一按 riskAfterRule 推定，第三个参数不参与计算
    private static void rk(String code,String risk,String listedAfter){
        // A code with no entry is ignored without error, so a mistyped code leaves that entry at
        // its field defaults.
        HazardEntry h=findByCode(code);
        if(h==null)return;
        h.risk=risk;
        // riskAfter is always derived from the new level, not copied from the listed value.
        // Example: rk("CK-003","较大风险","低风险") stores "一般风险", because riskAfterRule maps "较大风险"
        // there.
        h.riskAfter=riskAfterRule(risk);
    }
    /**
     * These lookups all go through findByName and return "" for null or unknown names, so callers
     * can concatenate the result without null checks.
     */
    static String  riskAfter(String hazardName){HazardEntry h=findByName(hazardName);return h==null?"":h.riskAfter;}
    static String  nature(String hazardName){HazardEntry h=findByName(hazardName);return h==null?"":h.nature;}
    static String  dept(String hazardName){HazardEntry h=findByName(hazardName);return h==null?"":h.dept;}
    static String  freq(String hazardName){HazardEntry h=findByName(hazardName);return h==null?"":h.freq;}
    static String  descOf(String hazardName){HazardEntry h=findByName(hazardName);return h==null?"":h.desc;}
    static String  accOf(String hazardName){HazardEntry h=findByName(hazardName);return h==null?"":h.acc;}
    static String  codeOf(String hazardName){HazardEntry h=findByName(hazardName);return h==null?"":h.code;}

    /**
     * Both label helpers delegate to Photos.joinNonEmpty with " / " as the separator.
     */
    static String label(String a,String b){return Photos.joinNonEmpty(" / ",a,b);}
    static String label3(String a,String b,String c){return Photos.joinNonEmpty(" / ",a,b,c);}
    /**
     * Prefers the check item's text when item() finds one whose fix is not blank. The result
     * combines fix, basis and method, for example "按CK-001-01检查项判定：…". Otherwise it falls back to
     * the category-based req.
     */
    static String req(String cat,String hazardName,String checkItemCode){ CheckItem ci=item(checkItemCode);if(ci!=null&&ci.fix.trim().length()>0)return "按"+ci.code+"检查项判定："+ci.fix+"（判定依据："+ci.basis+"；检查方式："+ci.method+"）";return req(cat,hazardName); }
    // 按一级分类给出通用整改要求
    static String req(String cat,String hazardName){
        // The category is migrated first so legacy names select the right branch. Null becomes "",
        // which matches no keyword and reaches the final generic text.
        String c=cat==null?"":migrate(cat);
        String r;
        // Branch order matters because the tests are substring checks: "采掘与顶板管理" also contains
        // "管理", so it must be caught here before the last keyword branch. Unmigrated free text
        // still matches if it contains a keyword.
        if(c.contains("采掘")||c.contains("顶板"))
            r="立即停止作业、撤出人员，按由外向里的顺序敲帮问顶，清除浮石危岩；对失稳区域按设计补设锚杆、锚网或喷浆支护，支护参数经安全员确认后方可恢复作业。";
        else if(c.contains("爆破"))
            r="立即停止爆破作业，按规定处理盲炮残炮并记录；警戒范围、起爆顺序、联线方式按爆破设计执行，火工品领退登记账物相符，剩余火工品当班退库。";
        else if(c.contains("通风"))
            r="立即恢复局部通风，局扇实行专人看管、风电闭锁，风筒吊挂平直、末端距工作面符合规程；恢复作业前先检测氧气、一氧化碳、二氧化氮等气体浓度，合格后方可进入。";
        else if(c.contains("提升运输"))
            r="立即停用该设备（设施），按规程检查钢丝绳、连接装置、防坠器、防跑车装置与信号系统，整改合格并空载、重载试运行正常后方可恢复使用。";
        else if(c.contains("机电")||c.contains("供配电"))
            r="立即停电挂牌，由持证电工按规定整改，做到“一机一闸一漏一箱”，接地与漏电保护齐全有效，转动部位加装防护罩，整改后送电试验合格。";
        else if(c.contains("防排水"))
            r="立即清理水沟、水仓淤泥，检修水泵与管路并保证备用泵、备用电源可靠；严格按探水线先探后掘，发现出水异常立即撤人并报告调度室。";
        else if(c.contains("地表"))
            r="立即设置警戒与警示标志，禁止人员进入危险区域；井口防洪设施、地表裂缝与塌陷区按设计封堵回填，废石场边坡按设计削坡压脚，处理后经检查确认无坍塌风险。";
        else if(c.contains("消防"))
            r="立即清除动火点周边可燃物，按规定办理动火审批并配备灭火器材与看火人，动火结束后检查确认无火种残留；灭火器按数量、压力、有效期补齐更换。";
        else if(c.contains("安全管理")||c.contains("管理"))
            r="立即落实安全生产责任制，明确责任人与考核办法；特种作业人员必须持证上岗，图纸资料及时更新，重大隐患按规定上报并挂牌督办。";
        else
            r="立即停止相关作业，按规程要求逐项整改，整改完成后报安全科复查。";
        // The hazard name is trimmed and quoted as a prefix only when it is not blank; a null or
        // blank name returns the category text alone.
        return hazardName!=null&&hazardName.trim().length()>0?"针对“"+hazardName.trim()+"”问题，"+r:r;
    }

    /** 将旧的一级分类名称迁移为当前分类名称；无法识别时原样返回（去除首尾空白） */
    static String migrate(String n){
        // Null becomes "", which idx then fails to match, giving -1.
        if(n==null)return "";
        String v=n.trim();
        // Targets are chosen by index into categories, so this mapping depends on categories
        // keeping its current order.
        if(v.equals("顶板与采场")||v.equals("顶板与采场管理")||v.equals("井巷工程与安全出口"))return categories[0];
        if(v.equals("萤石矿特有风险"))return categories[2];
        // Some inputs, such as "爆破与火工品" or "提升运输", are already current names and map to
        // themselves; listing them has the same effect as falling through.
        if(v.equals("爆破与火工品")||v.equals("爆破与民爆物品"))return categories[1];
        if(v.equals("通风与防中毒窒息")||v.equals("粉尘与职业健康"))return categories[2];
        if(v.equals("提升运输"))return categories[3];
        if(v.equals("供配电与电气")||v.equals("供配电与机电"))return categories[4];
        if(v.equals("防排水")||v.equals("防排水与探放水"))return categories[5];
        if(v.equals("地表与边坡")||v.equals("地下硐室与地表设施"))return categories[6];
        if(v.equals("消防与动火")||v.equals("消防与防灭火"))return categories[7];
        if(v.equals("管理与行为")||v.equals("其他"))
            return categories[8];
        // Unrecognised names come back trimmed but otherwise unchanged, so callers cannot tell
        // "not mapped" from "already current" by the return value alone.
        return v;
    }

    /**
     * Resolves the name or code to an entry first and then filters ITEMS on an exact match of
     * parent against the entry's code, so lowercase codes still work. Entries without items, such
     * as TS-002, and unknown names both return an empty array.
     */
    static CheckItem[] itemsOf(String topName){ HazardEntry h=findByName(topName);if(h==null)return new CheckItem[0];int c=0;for(CheckItem ci:ITEMS)if(ci.parent.equals(h.code))c++;CheckItem[] r=new CheckItem[c];c=0;for(CheckItem ci:ITEMS)if(ci.parent.equals(h.code))r[c++]=ci;return r; }
    /**
     * Matches by prefix, so "CK-001-02 备注" resolves to CK-001-02 and the first match in ITEMS
     * order wins. A bare hazard code such as "CK-001" is shorter than every item code and matches
     * nothing.
     */
    static CheckItem item(String code){ if(code==null)return null;code=code.trim();for(CheckItem i:ITEMS)if(code.startsWith(i.code))return i;return null; }

    // ====== 检查项 ======
    // 统一格式：{ 检查项编号(父编号-两位序号), 父风险编号, 检查要点, 判定依据, 隐患描述, 整改要求, 检查方式, 是否重大 }
    // parent 统一用父风险编号（如 CK-001-01 → CK-001）
    static class CheckItem {
        /**
         * parent must equal the code of a HazardEntry for itemsOf to find the item. major is
         * stored per item, independently of the parent entry's flag, and req(3 args) reads fix,
         * basis and method.
         */
        String code,parent,check,basis,desc,fix,method;boolean major;
        CheckItem(String c,String dc,String chk,String bas,String dsc,String ok,String mtd,boolean mj){code=c;parent=dc;check=chk;basis=bas;desc=dsc;fix=ok;method=mtd;major=mj;}
    }
    /**
     * Array order sets the result order of itemsOf and decides which item wins a prefix match in
     * item().
     */
    static final CheckItem[] ITEMS={
        // ===== 采掘与顶板管理（CK）=====
        new CheckItem("CK-001-01","CK-001",
            "作业前局扇运行并压入式通风≥15min，记录可查","作业前通风至少15分钟","掘进面作业前未通风或通风时长不足15分钟","开启局扇通风满15min，气体检测合格后方可入面","查记录+现场问询",false),
        new CheckItem("CK-001-02","CK-001",
            "进入工作面前完成敲帮问顶，顶板及两帮浮石排除到位","敲帮问顶，仔细观察顶板及围岩情况","未执行敲帮问顶，顶板浮石未排除即开展凿岩作业","浮石全部排除、经班长确认后方可作业","现场查看",false),
        new CheckItem("CK-001-03","CK-001",
            "排险作业一人排险、一人监护，无单人排险","严禁单人排险，必须一人排险一人监护","单人进行顶板排险，无监护人员","补足监护人员并重新交底后方可继续作业","现场查看",false),
        new CheckItem("CK-002-01","CK-002",
            "掘进后及时支护，空顶距离与时间不超过作业规程规定","采取施工锚索等安全措施","支护滞后形成空顶作业，空顶距超过规程规定","按规程完成支护并验收合格后方可继续掘进","现场查看+查记录",true),
        new CheckItem("CK-003-01","CK-003",
            "采空区已按设计密闭（或设栅栏），无私自开启","采空区应及时设置密闭……严禁私开密闭","采空区密闭被私自打开或密闭破损未修复","恢复密闭、设置警示并登记入台账","现场查看",true),
        // ===== 爆破与火工品（BP）=====
        new CheckItem("BP-001-01","BP-001",
            "残盲炮按规程处理：原孔装药诱爆，或距孔300mm打平行孔诱爆","发现盲炮……距离残、盲炮孔300mm打平行炮眼诱爆处理","发现残盲炮未处理即继续钻孔或出矿","按规程处理完毕并经爆破员确认","现场查看+查记录",true),
        new CheckItem("BP-001-02","BP-001",
            "警戒距离符合规定：直巷≥200m、弯巷≥150m，警戒标志到位","警戒距离直巷不低于200米，弯巷不低于150米","爆破警戒距离不足或未设警戒标志","重新设警戒、撤人到位后方可起爆","现场查看",true),
        new CheckItem("BP-001-03","BP-001",
            "炸药与导爆管不同车运输、不同箱存放","严禁同车运输炸药与导爆管","炸药与导爆管同车运输或混箱存放","分车分箱运输，落实双人双锁","现场查看",true),
        new CheckItem("BP-002-01","BP-002",
            "发放点炸药、雷管分库存放并双人双锁","分库存放，上锁管理；爆破物品存放必须双人双锁","炸药与雷管混存，或单人可开启库门","分库上锁、补齐第二把锁钥匙持有人","现场查看",true),
        new CheckItem("BP-003-01","BP-003",
            "库内存量与台账一致，不超过核定储量","每班对存储量进行检查核对；不超过4吨","实存与台账不符，或超核定储量存放","清退超量、账卡物核对一致","查台账+现场清点",true),
        // ===== 通风防尘与防中毒窒息（TF）=====
        new CheckItem("TF-001-01","TF-001",
            "风机接地、绝缘良好，护栏与防护罩齐全","检查风机及接线、接地是否绝缘良好；安装护栏、防护罩","主通风机接地不良或防护罩缺失","停电整改接地、补装防护罩后复测","仪器检测+现场查看",false),
        new CheckItem("TF-002-01","TF-002",
            "风筒末端距工作面：压入式≤10m、抽出式≤5m","离作业面风带压入式10米、抽出式5米","风筒距工作面超距，形成无风或微风作业","接长风筒至规定距离，检测风量合格","现场查看+仪器检测",true),
        new CheckItem("TF-002-02","TF-002",
            "局扇连续运转，无随意停开、无风筒破损漏风","每班巡查风机，发现破损更换风带或缝补","局扇被随意停开或风筒大面积破损漏风","恢复局扇运行、更换风筒","现场查看",true),
        new CheckItem("TF-003-01","TF-003",
            "风门闭锁有效、墙体无开裂、开启后能固定","风门损坏后及时通知通防工区；开裂墙体拆除重垒","风门不能自动闭锁或墙体开裂漏风","修复闭锁装置、重垒开裂墙体","现场查看",false),
        new CheckItem("TF-004-01","TF-004",
            "备用风机可自动切换并按月交替运行","风机停运报警，备用风机能自动开启；备用风机每月交替运行","备用风机无法自动切换或长期未交替运行","检修切换装置并完成交替运行记录","试验+查记录",true),
        // ===== 提升运输（TS）=====
        new CheckItem("TS-001-01","TS-001",
            "斜坡道停车加设车档，无溜车风险","斜坡道停车必须加车档防止滑车","斜坡道停放车辆未加车档","加设车档并落实停车确认","现场查看",false),
        new CheckItem("TS-001-02","TS-001",
            "铲运机、卡车无铲斗（车厢）载人","严禁铲斗载人","存在铲斗或车厢载人现象","立即停止并开展专项教育","现场查看",false),
        new CheckItem("TS-005-01","TS-005",
            "钢丝绳断丝、直径、锈蚀每日检查并记录","每日、每周检查钢丝绳锈蚀、直径缩小及断丝情况","钢丝绳检查记录缺失或断丝超限未更换","停提更换钢丝绳，补齐日检记录","查记录+仪器检测",true),
        new CheckItem("TS-006-01","TS-006",
            "提升（下放）时井口及车场人员全部进入躲避硐","提升或下放过程中所有人员必须进入躲避硐室","提升过程中人员在车场停留未进躲避硐","撤人到位、设专人监护后方可提升","现场查看",true),
        new CheckItem("TS-010-01","TS-010",
            "执行“行车不行人、行人不行车”，无超员超速","规范做好行车不行人，行人不行车……严禁超载超速","井下运人存在人车混行、超员或超速","调整运输组织、限员限速并考核","现场查看+查监控",false),
        // ===== 机电与供配电（JD）=====
        new CheckItem("JD-001-01","JD-001",
            "停送电办理工作票、一人操作一人监护、执行“谁停电谁送电”","办理工作票；一人操作一人监护；断电后进行操作","停送电未办票或单人操作无监护","补办工作票、配齐监护人后作业","查票证+现场查看",true),
        new CheckItem("JD-001-02","JD-001",
            "绝缘靴、绝缘手套、验电笔在检验有效期内","配齐绝缘靴、绝缘手套、验电笔；每半年打压试验一次","绝缘用具超期未做预防性试验仍使用","送检合格后方可使用，过期用具封存","查检验报告",false),
        new CheckItem("JD-002-01","JD-002",
            "漏电、过流、接地保护齐全有效，接地电阻合格","用电设备安装过流、接地、检漏继电器等保护装置","保护装置失效或被短接，接地电阻超标","恢复保护、整改接地并复测","仪器检测",true),
        new CheckItem("JD-008-01","JD-008",
            "压风机安全阀、压力表在有效校验期内","安全阀、压力表……半年校检一次","安全阀或压力表超期未校验","停机送检，合格后恢复运行","查检验报告",true),
        // ===== 防排水（FP）=====
        new CheckItem("FP-001-01","FP-001",
            "工作泵与备用泵均能正常启动，管路完好","配备备用泵……每班检查备用泵、备用管路的完好情况","备用泵不能启动或备用管路缺失","修复备用泵、补齐管路并试运行","试验",true),
        new CheckItem("FP-004-01","FP-004",
            "防水门转动灵活、关闭严密，季度关闭试验有记录","防水门转动不灵活、关闭不严，一季度一次关闭试验","防水门关闭不严或未做季度关闭试验","检修防水门、完成关闭试验并记录","试验+查记录",true),
        // ===== 地表、边坡与建构筑物（DB）=====
        new CheckItem("DB-001-01","DB-001",
            "挡矸坝完好，强降雨期间无人员靠近边坡","按规范要求设挡矸坝、强降雨天气人员不得靠近挡矸坝和边坡","挡矸坝破损或强降雨期间人员在边坡下方作业","修复坝体、降雨期间封闭作业区域","现场查看",true),
        // ===== 消防与应急设施（XF）=====
        new CheckItem("XF-001-01","XF-001",
            "交接班硐室设2个安全出口且畅通","硐室设置两个安全出口，一个进风，一个出风","硐室安全出口不足2个或被堵塞","恢复出口畅通，不具备条件的停用该硐室","现场查看",true),
        new CheckItem("XF-001-02","XF-001",
            "按消防管理牌板配齐灭火器且在有效期","配备2个灭火器","灭火器数量不足、超压失效或超期","补齐并更换合格灭火器","现场查看",false),
        // ===== 安全管理与应急管理（GL）=====
        new CheckItem("GL-001-01","GL-001",
            "主要负责人、安全生产管理人员考核合格证在有效期内","清单未覆盖（管理类缺口）","关键岗位人员无证或证件过期","取得证书后方可任职","查证照",true),
        new CheckItem("GL-001-02","GL-001",
            "新员工三级安全教育、转岗复训、考核记录齐全","清单未覆盖（管理类缺口）","未开展三级教育或考核不合格即上岗","补训补考合格后方可上岗","查记录+抽问",true),
        new CheckItem("GL-001-03","GL-001",
            "年度应急演练计划落实，演练有方案、记录、评估","清单未覆盖（管理类缺口）","未按计划开展演练或演练无评估记录","补做演练并形成评估报告","查记录",true),
    };
    /**
     * Returns the same three-line precaution text, separated by "\n", regardless of category or
     * hazard.
     */
    static String measure(){return "1. 整改期间在该区域设置警戒线并悬挂警示标志，禁止无关人员进入；\n2. 安排专人现场监护，作业前进行安全交底，作业人员按规定佩戴劳动防护用品；\n3. 加强该区域巡检频次，发现异常立即撤人并报告调度室。";}

}
