create table question (_id integer primary key, question_id integer, media_type integer default 0, chapter_id integer,
  label text, question text, media_content blob, media_width integer default 0, media_height integer default 0,
  answer integer, option_a text, option_b text, option_c text, option_d text, "explain" text,
  difficulty integer default 1, option_type integer, isfavorite integer default 0, isdelete integer default 0);
create table t_chapter (_id integer primary key, title text);
create table t_exam_regular (course text, chapter_id integer);
create table t_tag (tag_id integer, question_id integer, chapter_id integer);
create table tag (chapterid text, kemu text, question_id integer);
-- kemu1 questions have _id up to 18621, kemu4 questions above it
create table quesstionErr (id integer primary key, questionId integer,
  kemu text generated always as (case when questionId <= 18621 then 'kemu1' else 'kemu4' end));
create table yizuo (id integer primary key, questionId integer);
create table record (kemu text, weizuo integer, error integer, success integer);
create table record_tag (id integer primary key, questionId integer);
create table exam (id integer primary key, score integer, time text, yongshi text, zongtishu integer, errorNum text, kemu text);
create table examDetail (id integer primary key, examId integer, questionId integer, isok integer, result text);
create table question_random (questionId integer, kemu text, random_index integer);
create table dataTmp (id integer primary key, key text, value text);
create table customer (username text, openid text, accessToken text, appId text);

insert into t_chapter values (1, '道路交通安全法律、法规和规章'), (2, '交通信号'), (11, '安全行车常识'), (12, '文明行车常识');
insert into t_exam_regular values ('kemu1', 1), ('kemu1', 2), ('kemu4', 11), ('kemu4', 12);

-- option_type 0: a true or false question (answer 1 true, 2 false); 1: one choice of four (answer 1 to 4)
insert into question (_id, question_id, chapter_id, label, question, answer, option_a, option_b, option_c, option_d, "explain", option_type) values
(18001, 18001, 1, '法规', '驾驶机动车应当随身携带哪种证件？', 1, '驾驶证', '工作证', '身份证', '职业资格证', '驾驶机动车应当随身携带驾驶证。', 1),
(18002, 18002, 1, '法规', '饮酒后可以驾驶机动车。', 2, '正确', '错误', null, null, '饮酒后不得驾驶机动车。', 0),
(18003, 18003, 1, '法规', '驾驶人在实习期内驾驶机动车，应当在车身后部粘贴实习标志。', 1, '正确', '错误', null, null, '实习期内应当粘贴统一式样的实习标志。', 0),
(18004, 18004, 2, '信号', '红灯亮时表示什么？', 2, '准许通行', '禁止通行', '警示', '减速通行', '红灯表示禁止通行。', 1),
(18005, 18005, 2, '信号', '黄灯持续闪烁时，车辆应当注意瞭望，确认安全后通过。', 1, '正确', '错误', null, null, '黄灯闪烁表示警示。', 0),
(18006, 18006, 2, '信号', '绿灯亮时，转弯的车辆可以不让被放行的直行车辆先行。', 2, '正确', '错误', null, null, '转弯的车辆应当让被放行的直行车辆、行人先行。', 0),
(18701, 18701, 11, '安全', '雨天行车应当怎样做？', 3, '提高车速', '紧跟前车', '降低车速，加大跟车距离', '频繁变道', '雨天路滑，应当降低车速、加大跟车距离。', 1),
(18702, 18702, 11, '安全', '夜间会车时，应当在距对向来车150米以外改用近光灯。', 1, '正确', '错误', null, null, '夜间会车应当改用近光灯。', 0),
(18703, 18703, 11, '安全', '车辆在高速公路上发生故障时，应当在车后多少米以外设置警告标志？', 4, '50米', '80米', '100米', '150米', '高速公路上应当在车后150米以外设置警告标志。', 1),
(18704, 18704, 12, '文明', '行经人行横道遇行人通过时，应当停车让行。', 1, '正确', '错误', null, null, '应当停车让行人先行。', 0),
(18705, 18705, 12, '文明', '驾驶机动车在道路上行驶时，可以向车外抛洒物品。', 2, '正确', '错误', null, null, '不得向车外抛洒物品。', 0),
(18706, 18706, 12, '文明', '遇前方车辆排队等候时，应当怎样做？', 1, '依次排队', '从右侧超越', '鸣喇叭催促', '占用对向车道', '应当依次排队，不得穿插。', 1);

insert into record values ('kemu1', 6, 0, 0), ('kemu4', 6, 0, 0);
-- the special topic 1: questions on drinking, night driving and signals
insert into t_tag values (1, 18002, 1), (1, 18005, 2), (1, 18702, 11);
insert into question_random values
(18001, 'kemu1', 1), (18002, 'kemu1', 2), (18003, 'kemu1', 3), (18004, 'kemu1', 4), (18005, 'kemu1', 5), (18006, 'kemu1', 6),
(18701, 'kemu4', 1), (18702, 'kemu4', 2), (18703, 'kemu4', 3), (18704, 'kemu4', 4), (18705, 'kemu4', 5), (18706, 'kemu4', 6);
