-- The students of the school-management system's stand-in, loaded when its data source creates the tables
insert into alratro_table_naciona (cd_naciona, iso) values (1, 'PT');
insert into alratro_table_naciona (cd_naciona, iso) values (2, 'BR');
insert into alratro_table_naciona (cd_naciona, iso) values (3, 'AO');
insert into alratro_table_naciona (cd_naciona, iso) values (4, 'GB');
insert into alratro_table_naciona (cd_naciona, iso) values (5, 'CN');
insert into alratro_table_naciona (cd_naciona, iso) values (6, 'UA');
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (1, 'Ana Souza', 2);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (2, 'Rui Costa', 1);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (3, 'Carlos Mendes', 3);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (4, 'John Smith', 4);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (5, 'Li Wei', 5);
insert into alratro_individuo (id_individuo, name_completo, cd_naciona) values (6, 'Olga Petrova', 6);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (9119, 1001, 1);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (9119, 1002, 2);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (9119, 1003, 3);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (9119, 1004, 4);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (9119, 1005, 5);
insert into cse_alunos (cd_curso, cd_aluno, id_individuo) values (9119, 1006, 6);
