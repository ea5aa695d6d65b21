INSERT INTO tb_product_filter(code,name_zh_CN,parent,update_dt) VALUES('DOMESTIC','国内游','','2016-01-01 00:00:00');
INSERT INTO tb_product_filter(code,name_zh_CN,parent,update_dt) VALUES('OUTBOUND','出境游','','2016-01-01 00:00:00');
INSERT INTO tb_product_filter(code,name_zh_CN,parent,update_dt) VALUES('DOMESTIC_EAST','华东','DOMESTIC','2016-01-01 00:00:00');
INSERT INTO tb_product_filter(code,name_zh_CN,parent,update_dt) VALUES('DOMESTIC_SOUTH','华南','DOMESTIC','2016-01-01 00:00:00');
INSERT INTO tb_product_filter(code,name_zh_CN,parent,update_dt) VALUES('OUTBOUND_ASIA','亚洲','OUTBOUND','2016-01-01 00:00:00');
INSERT INTO tb_product_filter(code,name_zh_CN,parent,update_dt) VALUES('OUTBOUND_EUROPE','欧洲','OUTBOUND','2016-01-01 00:00:00');
